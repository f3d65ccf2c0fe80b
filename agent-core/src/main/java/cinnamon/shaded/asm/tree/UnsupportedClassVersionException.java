/*
 * Unchecked exception with no fields beyond its serialization id.
 */
package cinnamon.shaded.asm.tree;

public class UnsupportedClassVersionException extends RuntimeException {
  private static final long serialVersionUID = -3502347765891805831L;
}
