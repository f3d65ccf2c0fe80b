package cinnamon.agent.core.asm;

import cinnamon.shaded.asm.ClassReader;

/**
 * Drops the visited class and writes the class of the given reader in its place.
 */
public class ClassReplacingClassVisitor extends BaseClassVisitor {
  private final ClassReader replacement;
  private final BaseClassVisitor next;

  public ClassReplacingClassVisitor(BaseClassVisitor base, ClassReader replacement) {
    // Nothing of the visited class is passed on.
    super(base, false);
    this.next = base;
    this.replacement = replacement;
  }

  public void visitEnd() {
    replacement.accept(next, 0);
    workIsDone();
    super.visitEnd();
  }

  protected String unfinishedWorkMessage() {
    return "Unable to replace class `" + getWorkingClass() + "`";
  }
}
