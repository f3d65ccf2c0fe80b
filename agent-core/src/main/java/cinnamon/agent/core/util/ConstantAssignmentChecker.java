package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassVisitor;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Identifies an assignment of a constant to a field and reads the constant.
 */
public final class ConstantAssignmentChecker extends ClassVisitor implements Opcodes {

    private final String methodName;
    private final String fieldName;
    private String className = null;
    private Object value = null;
    /**
     * Holds the LDC operand of the instruction just before, and null after any other instruction.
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
                // just before the store.
                value = lastConstant;
            }
            lastConstant = null;
            super.visitFieldInsn(opcode, owner, name, descriptor);
        }

        @Override
        public void visitInsn(int opcode) {
            lastConstant = null;
            super.visitInsn(opcode);
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            lastConstant = null;
            super.visitIntInsn(opcode, operand);
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex) {
            lastConstant = null;
            super.visitVarInsn(opcode, varIndex);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            lastConstant = null;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }

        @Override
        public void visitLdcInsn(Object constant) {
            lastConstant = constant;
            super.visitLdcInsn(constant);
        }

    }

    /**
     * Returns null when the method or the store is not found, or when no LDC came just before the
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
        // A null stream from resources makes the ClassReader constructor throw.
        try (InputStream stream = resources.getResourceAsStream(classResourceName)) {
            return readValue(
                    clazz,
                    new ClassReader(stream),
                    methodName,
                    fieldName
            );
        }
    }
}
