/*
 * Routes one method of the visited class, matched by name followed by descriptor, to the insertion
 * point. The insertion point receives the source method's reader along with the visitor that the
 * rest of the chain gives for that method. The source reader is prepared once in the constructor,
 * and every other method passes through unchanged.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.util.CodeInsertingTransformer.InsertionPoint;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.MethodVisitor;

/**
 * Hands the method given as name followed by descriptor to the insertion point, which puts the
 * code of the source method into it. The source class is read with its own name rebased to the
 * visited class's name.
 */
public class CodeInsertingClassVisitor extends BaseClassVisitor {
  private final ClassReader source;
  private final String sourceClass;
  private final String sourceMethod;
  private final String insertionMethod;
  private final InsertionPoint insertionPoint;

  public CodeInsertingClassVisitor(BaseClassVisitor base, ClassReader source, String sourceClass, String sourceMethod,
                                   String insertionMethod, InsertionPoint insertionPoint) {
    super(base);
    // The source is used as read when it is null or already carries the visited class's name;
    // otherwise sourceClass must not be null, since equals is called on it.
    this.source = source == null || sourceClass.equals(targetClass) ? source : rebased(source, sourceClass, targetClass);
    this.sourceClass = sourceClass;
    this.sourceMethod = sourceMethod;
    this.insertionMethod = insertionMethod;
    this.insertionPoint = insertionPoint;
  }

  private static ClassReader rebased(ClassReader source, String sourceClass, String targetClass) {
    // Flags 0 compute no frames or max values, so the class is copied with only its names changed.
    ClassWriter writer = new ClassWriter(0);
    source.accept(new ClassRebasingClassVisitor(BaseClassVisitor.root(writer, targetClass), sourceClass), 0);
    return new ClassReader(writer.toByteArray());
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
    MethodVisitor target = super.visitMethod(access, name, desc, sig, exceptions);
    if (insertionMethod.equals(name + desc)) {
      return insertionPoint.getMethodVisitor(this, source, sourceMethod, targetClass, target);
    }
    return target;
  }

  protected String unfinishedWorkMessage() {
    return "Unable to insert code of `" + sourceClass + "." + sourceMethod + "` " + insertionPoint.description()
        + " `" + insertionMethod + "` in `" + getWorkingClass() + "`";
  }
}
