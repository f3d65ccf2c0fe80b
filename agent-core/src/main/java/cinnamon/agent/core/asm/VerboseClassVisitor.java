/*
 * Traces the traversal of one class by sitting between the event source and a BaseClassVisitor.
 * Each class-level override logs a line and then hands the same event to the wrapped visitor
 * through super. Visitors that the delegate returns for annotations, fields and methods are
 * wrapped in inner classes that do the same at their own level. All levels share the enclosing
 * instance's prefix and the one static logger. Only the annotation wrapper calls back into the
 * enclosing visitor, through workIsDone. The event order is whatever the caller produces; nothing
 * here checks or reorders it.
 */
package cinnamon.agent.core.asm;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.AnnotationVisitor;
import cinnamon.shaded.asm.Attribute;
import cinnamon.shaded.asm.FieldVisitor;
import cinnamon.shaded.asm.Handle;
import cinnamon.shaded.asm.Label;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.TypePath;
import cinnamon.shaded.logging.Logger;

import java.util.function.Supplier;

/**
 * Decorates a BaseClassVisitor: each class-level callback is logged at trace level with the prefix
 * and then forwarded. Returned annotation, field and method visitors are wrapped so their
 * callbacks are logged too.
 */
public class VerboseClassVisitor extends BaseClassVisitor {
    /**
     * One logger, named after the simple class name, is shared by every instance and by the three
     * inner wrappers. Their lines are told apart only by the prefix and the CV, AV, FV or MV tag.
     */
    private static final Logger LOG = CoreAgent.getLog(VerboseClassVisitor.class.getSimpleName());
    /**
     * Set once at construction and read by all four verbose helpers, so every line from one
     * wrapped visit carries the same prefix.
     */
    private final String prefix;

    /**
     * The prefix starts every trace line, followed by CV, AV, FV or MV to show which visitor level
     * produced it.
     */
    public VerboseClassVisitor(BaseClassVisitor visitor, String prefix) {
        // The wrapped visitor becomes the delegate, so each super call below passes the event on
        // with its arguments unchanged.
        super(visitor);
        this.prefix = prefix;
    }

    /**
     * The message goes to the logger as a supplier, so the concatenation only runs if the logger
     * calls it.
     */
    private void verbose(Supplier<String> supplier) {
        // Two suppliers nest here. The outer one builds the full line and only then calls the
        // caller's supplier, so neither string is built unless the logger asks for it.
        LOG.trace(() -> prefix + " CV " + supplier.get());
    }

    @Override
    protected String unfinishedWorkMessage() {
        // This wrapper supplies no unfinished-work message of its own.
        return null;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Only the class name is logged. Version, access flags, signature, super name and
        // interfaces reach the delegate but not the trace.
        verbose(() -> "visit " + name);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitSource(String source, String debug) {
        verbose(() -> "visitSource " + source);
        super.visitSource(source, debug);
    }

    @Override
    public void visitOuterClass(String owner, String name, String descriptor) {
        // Only the owner is logged; the name and descriptor arguments are forwarded without
        // appearing in the line.
        verbose(() -> "visitOuterClass " + owner);
        super.visitOuterClass(owner, name, descriptor);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        verbose(() -> "visitAnnotation " + descriptor);
        // The delegate's visitor is wrapped even when it is null. An ASM visitor with a null
        // delegate forwards nothing, so the callbacks are still logged but go no further.
        return new VerboseAnnotationVisitor(super.visitAnnotation(descriptor, visible));
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath path, String descriptor, boolean visible) {
        // The type path is logged in place of the descriptor. A null path becomes the text "null"
        // through string concatenation.
        verbose(() -> "visitTypeAnnotation " + path);
        return new VerboseAnnotationVisitor(super.visitTypeAnnotation(typeRef, path, descriptor, visible));
    }

    @Override
    public void visitAttribute(Attribute attribute) {
        // Only the attribute's type name is logged. The field is read inside the supplier, so it
        // is touched only when the line is actually built.
        verbose(() -> "visitAttribute " + attribute.type);
        super.visitAttribute(attribute);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        verbose(() -> "visitInnerClass " + name);
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        // Name and descriptor are separated by a space, for example "visitField count I".
        verbose(() -> "visitField " + name + " " + descriptor);
        return new VerboseFieldVisitor(super.visitField(access, name, descriptor, signature, value));
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Name and descriptor are joined with no space, for example "visitMethod run()V", which
        // matches how a method is keyed in a class file.
        verbose(() -> "visitMethod " + name + descriptor);
        return new VerboseMethodVisitor(super.visitMethod(access, name, descriptor, signature, exceptions));
    }

    @Override
    public void visitEnd() {
        // The end of the class is logged before it is forwarded, so this line appears even if the
        // delegate's visitEnd throws.
        verbose(() -> "visitEnd");
        super.visitEnd();
    }

    /**
     * Non-static, so each instance reaches the enclosing visitor's prefix and workIsDone. It is
     * created only by the wrappers in this file, including itself for nested values.
     */
    private class VerboseAnnotationVisitor extends AnnotationVisitor {
        public VerboseAnnotationVisitor(AnnotationVisitor visitor) {
            // All three wrappers use the ASM7 API level. Keep them in step with each other and
            // with the delegates they wrap.
            super(Opcodes.ASM7, visitor);
        }

        private void verbose(Supplier<String> supplier) {
            // Annotations reached from the class, a field or a method all use this helper, so
            // their lines read AV wherever the annotation sits.
            LOG.trace(() -> prefix + " AV " + supplier.get());
        }

        @Override
        public void visit(String name, Object value) {
            // Only the element name is logged; the value is forwarded without being turned into
            // text.
            verbose(() -> "visit " + name);
            super.visit(name, value);
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            verbose(() -> "visitEnum " + name);
            super.visitEnum(name, descriptor, value);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String name, String descriptor) {
            verbose(() -> "visitAnnotation " + name);
            // A nested annotation value gets its own wrapper, so logging reaches any depth of
            // nesting.
            return new VerboseAnnotationVisitor(super.visitAnnotation(name, descriptor));
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            verbose(() -> "visitArray " + name);
            // Array elements are visited through this new wrapper, so each element callback is
            // logged as well.
            return new VerboseAnnotationVisitor(super.visitArray(name));
        }

        @Override
        public void visitEnd() {
            verbose(() -> "visitEnd");
            // This calls workIsDone on the enclosing class visitor. It fires at the end of every
            // wrapped annotation, including nested ones and those reached through fields, methods
            // and parameters.
            workIsDone();
            super.visitEnd();
        }
    }

    /**
     * Field wrapper. Its visitEnd only logs and forwards, so the end of a field does not call
     * workIsDone.
     */
    private class VerboseFieldVisitor extends FieldVisitor {
        public VerboseFieldVisitor(FieldVisitor visitor) {
            super(Opcodes.ASM7, visitor);
        }

        private void verbose(Supplier<String> supplier) {
            LOG.trace(() -> prefix + " FV " + supplier.get());
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            verbose(() -> "visitAnnotation " + descriptor);
            // Field annotations reuse the annotation wrapper, so their inner callbacks log under
            // AV, not FV.
            return new VerboseAnnotationVisitor(super.visitAnnotation(descriptor, visible));
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath path, String descriptor, boolean visible) {
            verbose(() -> "visitTypeAnnotation " + path);
            return new VerboseAnnotationVisitor(super.visitTypeAnnotation(typeRef, path, descriptor, visible));
        }

        @Override
        public void visitAttribute(Attribute attribute) {
            verbose(() -> "visitAttribute " + attribute.type);
            super.visitAttribute(attribute);
        }

        @Override
        public void visitEnd() {
            verbose(() -> "visitEnd");
            super.visitEnd();
        }
    }

    /**
     * Method wrapper. Member-level events are logged, and the body's instruction stream passes
     * through silently.
     */
    private class VerboseMethodVisitor extends MethodVisitor {
        public VerboseMethodVisitor(MethodVisitor visitor) {
            super(Opcodes.ASM7, visitor);
        }

        private void verbose(Supplier<String> supplier) {
            LOG.trace(() -> prefix + " MV " + supplier.get());
        }

        @Override
        public void visitParameter(String name, int access) {
            // Only the parameter name is logged; the access flags are forwarded without appearing
            // in the line.
            verbose(() -> "visitParameter " + name);
            super.visitParameter(name, access);
        }

        @Override
        public AnnotationVisitor visitAnnotationDefault() {
            verbose(() -> "visitAnnotationDefault");
            // The default value of an annotation element is visited as an annotation. It is
            // wrapped here too, so its visitEnd also reaches workIsDone.
            return new VerboseAnnotationVisitor(super.visitAnnotationDefault());
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            verbose(() -> "visitAnnotation " + descriptor);
            return new VerboseAnnotationVisitor(super.visitAnnotation(descriptor, visible));
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath path, String descriptor, boolean visible) {
            verbose(() -> "visitTypeAnnotation " + path);
            return new VerboseAnnotationVisitor(super.visitTypeAnnotation(typeRef, path, descriptor, visible));
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
            verbose(() -> "visitParameterAnnotation " + descriptor);
            // The parameter index is forwarded but not logged, so annotations with the same
            // descriptor on different parameters produce identical lines.
            return new VerboseAnnotationVisitor(super.visitParameterAnnotation(parameter, descriptor, visible));
        }

        @Override
        public void visitAttribute(Attribute attribute) {
            verbose(() -> "visitAttribute " + attribute.type);
            super.visitAttribute(attribute);
        }

        @Override
        public void visitCode() {
            // Marks the start of the body. Between this line and the first visitMaxs line, only
            // unlogged callbacks follow, so the two lines bracket the method's code in the trace.
            verbose(() -> "visitCode");
            super.visitCode();
        }

        /**
         * Frame and instruction callbacks are forwarded without logging, so the trace stays at one
         * line per member event rather than one per instruction.
         */
        @Override
        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
            super.visitFrame(type, numLocal, local, numStack, stack);
        }

        @Override
        public void visitInsn(int opcode) {
            // This override and the others down to visitLineNumber only call super, which already
            // forwards to the delegate. Removing one would not change what is forwarded.
            super.visitInsn(opcode);
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            super.visitIntInsn(opcode, operand);
        }

        @Override
        public void visitVarInsn(int opcode, int var) {
            super.visitVarInsn(opcode, var);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            super.visitFieldInsn(opcode, owner, name, descriptor);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            super.visitJumpInsn(opcode, label);
        }

        @Override
        public void visitLabel(Label label) {
            super.visitLabel(label);
        }

        @Override
        public void visitLdcInsn(Object value) {
            super.visitLdcInsn(value);
        }

        @Override
        public void visitIincInsn(int var, int increment) {
            super.visitIincInsn(var, increment);
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            super.visitTableSwitchInsn(min, max, dflt, labels);
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            super.visitLookupSwitchInsn(dflt, keys, labels);
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
            super.visitMultiANewArrayInsn(descriptor, numDimensions);
        }

        /**
         * Annotations on instructions, try-catch blocks and local variables are returned
         * unwrapped. They are not logged and never reach workIsDone.
         */
        @Override
        public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath path, String descriptor, boolean visible) {
            return super.visitInsnAnnotation(typeRef, path, descriptor, visible);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            // Try-catch blocks are forwarded unlogged, like instructions, so handler ranges do not
            // appear in the trace.
            super.visitTryCatchBlock(start, end, handler, type);
        }

        @Override
        public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath path, String descriptor, boolean visible) {
            return super.visitTryCatchAnnotation(typeRef, path, descriptor, visible);
        }

        @Override
        public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
            // Local variable entries are forwarded unlogged as well; only the delegate sees their
            // names and ranges.
            super.visitLocalVariable(name, descriptor, signature, start, end, index);
        }

        @Override
        public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath path, Label[] start, Label[] end, int[] index, String descriptor, boolean visible) {
            return super.visitLocalVariableAnnotation(typeRef, path, start, end, index, descriptor, visible);
        }

        @Override
        public void visitLineNumber(int line, Label start) {
            super.visitLineNumber(line, start);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Logging both before and after the delegate call means a missing "done!" line shows
            // that the delegate's visitMaxs threw or did not return.
            verbose(() -> "visitMaxs " + maxStack + " " + maxLocals);
            super.visitMaxs(maxStack, maxLocals);
            verbose(() -> "visitMaxs done!");
        }

        @Override
        public void visitEnd() {
            // Last event for the method. After it, the delegate's method visitor has received
            // everything this wrapper forwards.
            verbose(() -> "visitEnd");
            super.visitEnd();
        }
    }
}
