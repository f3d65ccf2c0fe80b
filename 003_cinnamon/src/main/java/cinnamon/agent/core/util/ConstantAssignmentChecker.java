package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.io.IOException;

/**
 * Identifies an assignment of a constant to a field and reads the constant.
 */
public final class ConstantAssignmentChecker extends ClassVisitor implements Opcodes {

    private final String methodName;
    private final String fieldName;
    private String className = null;
    private Object value = null;
    /**
     * Holds the latest LDC operand. Stores whose value came from a non-LDC instruction can pick up
     * a stale constant.
     */
    private Object lastConstant = null;

    private ConstantAssignmentChecker(String methodName, String fieldName) {
        super(Opcodes.ASM7);
        this.methodName = methodName;
        this.fieldName = fieldName;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);

        // skip all methods if we've found the constant
        if (value == null && methodName.equals(name)) {
            visitor = new FieldAssignmentMethodVisitor(visitor);
        }

        return visitor;
    }

    private class FieldAssignmentMethodVisitor extends MethodVisitor {

        public FieldAssignmentMethodVisitor(MethodVisitor visitor) {
            super(Opcodes.ASM7, visitor);
        }


        @Override
        public void visitCode() {
            super.visitCode();
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            if (value == null
                    && (opcode == PUTFIELD || opcode == PUTSTATIC)
                    && className.equals(owner)
                    && fieldName.equals(name)) {
                // The field must belong to the scanned class. value stays null if no LDC came
                // before the store.
                value = lastConstant;
            }
            super.visitFieldInsn(opcode, owner, name, descriptor);
        }

        @Override
        public void visitLdcInsn(Object constant) {
            lastConstant = constant;
            super.visitLdcInsn(constant);
        }

    }

    /**
     * Returns null when the method or the store is not found, or when no LDC came before the
     * store. Because of erasure, a wrong clazz fails only at the caller's use site.
     */
    public static <T> T readValue(Class<T> clazz, ClassReader reader, String methodName, String fieldName) {
        ConstantAssignmentChecker constantAssignmentChecker = new ConstantAssignmentChecker(methodName, fieldName);
        reader.accept(constantAssignmentChecker, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // unchecked cast, the value is not checked against clazz
        return (T) constantAssignmentChecker.value;
    }

    public static <T> T getValue(Class<T> clazz,
                                      Resources resources,
                                      String classResourceName,
                                      String methodName,
                                      String fieldName) throws IOException {
        // The stream is not closed here, and a null stream from resources makes the ClassReader
        // constructor throw.
        return readValue(
                clazz,
                new ClassReader(resources.getResourceAsStream(classResourceName)),
                methodName,
                fieldName
        );
    }
}
