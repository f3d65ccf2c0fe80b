package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.tree.ClassNode;
import cinnamon.shaded.asm.tree.FieldNode;
import cinnamon.shaded.asm.tree.MethodNode;
import cinnamon.shaded.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies the named fields (keyed by name) and methods (keyed by name followed by descriptor) of a
 * source class into the visited class, with the source's name rebased to the target's, and the
 * name and access each NameAndAccess gives.
 */
public class ItemAddingClassVisitor extends BaseClassVisitor {
  private static final Logger LOG = CoreAgent.getLog(ItemAddingClassVisitor.class.getSimpleName());
  private final Map<String, NameAndAccess> fields;
  private final Map<String, NameAndAccess> methods;
  private final ClassReader source;
  private final String sourceClass;

  public ItemAddingClassVisitor(BaseClassVisitor base, Map<String, NameAndAccess> fields, Map<String, NameAndAccess> methods,
                                ClassReader source, String sourceClass) {
    super(base);
    // Copied, since found entries are removed and what stays is reported as missing.
    this.fields = new HashMap<>(fields);
    this.methods = new HashMap<>(methods);
    this.source = source;
    this.sourceClass = sourceClass;
  }

  /**
   * Reads a source class with every reference to its own name turned into the target's.
   */
  static ClassNode readRebased(ClassReader source, String sourceClass, String targetClass) {
    ClassNode node = new ClassNode();
    source.accept(new ClassRebasingClassVisitor(BaseClassVisitor.root(node, targetClass), sourceClass), 0);
    return node;
  }

  public void visitEnd() {
    ClassNode node = readRebased(source, sourceClass, targetClass);
    for (FieldNode field : node.fields) {
      NameAndAccess na = fields.remove(field.name);
      if (na != null) {
        LOG.trace(() -> "Adding field " + field.name + " from " + sourceClass + " to " + targetClass);
        field.access = na.transformAccess(field.access);
        field.name = na.transformName(field.name);
        field.accept(cv);
      }
    }
    for (MethodNode method : node.methods) {
      NameAndAccess na = methods.remove(method.name + method.desc);
      if (na != null) {
        LOG.trace(() -> "Adding method " + method.name + method.desc + " from " + sourceClass + " to " + targetClass);
        method.access = na.transformAccess(method.access);
        method.name = na.transformName(method.name);
        method.accept(cv);
      }
    }
    if (fields.isEmpty() && methods.isEmpty()) {
      workIsDone();
    }
    super.visitEnd();
  }

  protected String unfinishedWorkMessage() {
    return "Unable to add fields `" + String.join(", ", fields.keySet()) + "` and methods `"
        + String.join(", ", methods.keySet()) + "` from `" + sourceClass + "` to `" + getWorkingClass() + "`";
  }
}
