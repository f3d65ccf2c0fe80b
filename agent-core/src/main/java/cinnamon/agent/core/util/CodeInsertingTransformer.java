/*
 * Splices bytecode into a chosen method of each class this agent transformer handles. transform
 * wraps the class visitor in a CodeInsertingClassVisitor with an InsertionPoint, which yields a
 * method visitor that watches the target method's instruction stream. At its trigger (a field
 * store, a matching call, the start of the body, a void return, or the method's end), the visitor
 * either replays a method read from a source class or calls an InstructionAdder, then reports
 * through workIsDone. Replayed code passes through CodeInsertingMethodVisitor, so its void returns
 * fall through into the target's next instruction. Stack-map frames and max sizes are dropped and
 * recomputed, which is why both flag hooks are overridden.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.asm.BaseClassVisitor;
import cinnamon.agent.core.asm.CodeInsertingClassVisitor;
import cinnamon.shaded.asm.AnnotationVisitor;
import cinnamon.shaded.asm.Attribute;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.Label;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import cinnamon.shaded.asm.TypePath;
import cinnamon.shaded.logging.Logger;

/**
 * Holds the target method key, the insertion point, and the class and method whose code is
 * replayed; transform is called once for each class being rewritten.
 */
public class CodeInsertingTransformer extends AgentBuilder.Transformer {

    private final ClassBytesLoader classBytesLoader;
    /**
     * Passed unchanged to CodeInsertingClassVisitor together with the insertion point.
     */
    private final String insertionMethod;
    /**
     * Null means the class being transformed is also read as the source of the inserted code.
     */
    private final String sourceClass;
    /**
     * Compared by MethodFilteringClassVisitor against a method's name followed by its descriptor,
     * for example "onInit()V".
     */
    private final String sourceMethod;
    private final InsertionPoint insertionPoint;

    /**
     * The parameter order differs from the field order: the insertion point comes third, and the
     * source class and method come last.
     */
    public CodeInsertingTransformer(ClassBytesLoader classBytesLoader,
                                    String insertionMethod,
                                    InsertionPoint insertionPoint,
                                    String sourceClass,
                                    String sourceMethod) {
        this.classBytesLoader = classBytesLoader;
        this.insertionMethod = insertionMethod;
        this.insertionPoint = insertionPoint;
        this.sourceClass = sourceClass;
        this.sourceMethod = sourceMethod;
    }

    /**
     * With no source class, and the source method set to the insertion method, code is taken from
     * a method with the same name and descriptor, read from the bytes that classBytesLoader yields
     * for the transformed class's name. The same string is therefore also compared as name plus
     * descriptor.
     */
    public CodeInsertingTransformer(ClassBytesLoader classBytesLoader,
                                    String insertionMethod,
                                    InsertionPoint insertionPoint) {
        this(classBytesLoader, insertionMethod, insertionPoint, null, insertionMethod);
    }

    /**
     * ORs SKIP_FRAMES into the caller's flags, so any flags already set are kept before super sees
     * them.
     */
    @Override
    public int mergeReadFlags(int flags) {
        // frames are recomputed on write
        return super.mergeReadFlags(flags | ClassReader.SKIP_FRAMES);
    }

    /**
     * COMPUTE_FRAMES is what lets every visitor below drop frames and zero the max sizes after
     * code has been spliced in.
     */
    @Override
    public int mergeWriteFlags(int flags) {
        // force frame recomputes
        return super.mergeWriteFlags(flags | ClassWriter.COMPUTE_FRAMES);
    }

    @Override
    public AgentBuilder.Transformation transform(String bytecodeClassName,
                                                 AgentBuilder.Transformation transformation) throws Exception {

        // For example, with sourceClass null and a transformed class named Foo, the source reader
        // is built from Foo's own bytes.
        String sourceClassName = sourceClass != null ? sourceClass : bytecodeClassName;
        // A reader is built only when the point asks for one. Both adding points return false and
        // get null, which they never read.
        return transformation.withVisitor(new CodeInsertingClassVisitor(
                transformation.visitor,
                insertionPoint.requiresSourceReader() ? getClassReader(classBytesLoader, sourceClassName) : null,
                sourceClassName,
                sourceMethod,
                insertionMethod,
                insertionPoint
        ));
    }

    /**
     * Each subclass wraps the target MethodVisitor in one that inserts code at its trigger and
     * calls workIsDone on the given class visitor.
     */
    public static abstract class InsertionPoint {
        public final InsertionPoint andThen(InsertionPoint point) {
            // The result is a JoinInsertionPoint. For example, a.andThen(b).andThen(c) nests as a
            // join whose first half is the join of a and b, so that pair counts as one unit on the
            // outer counter.
            return new JoinInsertionPoint(this, point);
        }

        /**
         * JoinInsertionPoint keeps this default, so a joined point always asks transform for a
         * source reader, even when both halves would not.
         */
        public boolean requiresSourceReader() {
            return true;
        }

        /**
         * source is null when requiresSourceReader is false. className is the default owner for
         * field and call matching when a point was built without one.
         */
        public abstract MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                                       ClassReader source,
                                                       String sourceMethod,
                                                       String className,
                                                       MethodVisitor target);

        /**
         * Text naming where the code goes, built from the point's configuration.
         */
        public abstract String description();

        private static final class JoinInsertionPoint extends InsertionPoint {

            private final InsertionPoint first;
            private final InsertionPoint then;

            public JoinInsertionPoint(InsertionPoint first, InsertionPoint then) {
                this.first = first;
                this.then = then;
            }

            /**
             * The then visitor is built first around target, and the first visitor wraps it, so
             * events flow first, then, target. Code that first inserts is written into then's
             * visitor and is seen there as ordinary instructions. Two before-call points give
             * first's code, then's code, the call; two after-call points give the call, then's
             * code, first's code.
             */
            @Override
            public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                                  ClassReader source,
                                                  String sourceMethod,
                                                  String className,
                                                  MethodVisitor target) {
                // Each visitor reports to its own JoinBCV and both share one count, so workIsDone
                // from one of them, however often, does not count as success for the pair.
                JoinBCV joinBCV = new JoinBCV(cv, new int[] {2});
                return first.getMethodVisitor(joinBCV, source, sourceMethod, className,
                        then.getMethodVisitor(new JoinBCV(cv, joinBCV.work), source, sourceMethod, className, target));
            }

            @Override
            public String description() {
                // For example, "before body of method and before return from method".
                return first.description() + " and " + then.description();
            }
        }

        /**
         * Counts down from two and forwards workIsDone only when both joined points have finished.
         * A point that inserts more than once counts once.
         */
        private static final class JoinBCV extends BaseClassVisitor {


            /**
             * The visitor that finally receives completion and supplies error text; the same outer
             * visitor for both halves of one join.
             */
            BaseClassVisitor bcv;
            /**
             * Starts at two, one for each joined insertion point, and is shared by both points.
             */
            final int[] work;
            /**
             * Per half, so a point that inserts at several matches still decrements the shared
             * count only once.
             */
            boolean done;
            /**
             * The array is shared, not copied, so both JoinBCVs of a join decrement the same slot.
             */
            public JoinBCV(BaseClassVisitor cv, int[] work) {
                super(cv);
                bcv = cv;
                this.work = work;
            }

            @Override
            public void workIsDone() {
               // Points such as the call and field-store ones call workIsDone at every match;
               // later calls from the same half end here.
               if (done)
                   return;
               done = true;
                // reduce first
               work[0]--;
               // Only the second point's completion reaches the wrapped visitor.
               if (work[0] == 0) {
                   // now do super work
                   bcv.workIsDone();
               }

            }

            @Override
            protected String unfinishedWorkMessage() {
                // delegate error message down stream
                return bcv.getErrorMessage();
            }

            @Override
            public String getErrorMessage() {
                // delegate error message down stream
                return bcv.getErrorMessage();
            }
        }
    }

    /**
     * Inserts after every store to the named field, not just the first, and reports each time.
     */
    public static class AfterAssignmentInsertionPoint extends InsertionPoint {

        /**
         * Null makes getMethodVisitor fall back to the className it is given.
         */
        private final String className;
        private final String fieldName;

        public AfterAssignmentInsertionPoint(String className, String fieldName) {
            this.className = className;
            this.fieldName = fieldName;
        }

        public AfterAssignmentInsertionPoint(String fieldName) {
            this(null, fieldName);
        }

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String className,
                                              MethodVisitor target) {
            // The field's owner must equal this name exactly, as it appears in the store
            // instruction.
            String resolvedClassName = this.className != null ? this.className : className;
            return new FieldAssignmentMethodVisitor(cv, target, source, sourceMethod, resolvedClassName, fieldName);
        }

        private static final class FieldAssignmentMethodVisitor extends FrameAndMaxInvalidatingMethodVisitor {

            private static final Logger LOG = CoreAgent.getLog(FieldAssignmentMethodVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            private final ClassReader source;
            private final String sourceMethod;
            private final String className;
            private final String fieldName;

            public FieldAssignmentMethodVisitor(
                    BaseClassVisitor cv,
                    MethodVisitor target,
                    ClassReader source,
                    String sourceMethod,
                    String className,
                    String fieldName) {
                super(target);
                this.cv = cv;
                this.source = source;
                this.sourceMethod = sourceMethod;
                this.className = className;
                this.fieldName = fieldName;
            }

            /**
             * Only the opcode, owner and field name are compared; the descriptor is not. Both
             * instance and static stores match.
             */
            @Override
            public void visitFieldInsn(int opcode, String owner, String fieldName, String descriptor) {
                // Forwarded before inserting, so the replayed code follows the store, and the
                // stored value has already been popped from the stack.
                super.visitFieldInsn(opcode, owner, fieldName, descriptor);
                if ((opcode == PUTFIELD || opcode == PUTSTATIC)
                        && className.equals(owner)
                        && this.fieldName.equals(fieldName)) {
                    // The source class is walked again at each matching store, and its chosen
                    // method is replayed into the next visitor through CodeInsertingMethodVisitor.
                    LOG.trace(() -> "Adding code after assignment to field " + className + "." + this.fieldName);
                    // insert code
                    source.accept(new MethodFilteringClassVisitor(
                            cv,
                            sourceMethod,
                            new CodeInsertingMethodVisitor(mv),
                            LOG
                    ), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    // Reported at each match. Inside a join, JoinBCV counts only the first report.
                    cv.workIsDone();
                }
            }
        }

        @Override
        public String description() {
            return "after assignment to `" + fieldName + "`";
        }
    }

    /**
     * Inserts the source method's code after every matching call instruction in the target method.
     */
    public static final class AfterCallInsertionPoint extends InsertionPoint {

        private final String className;
        private final String methodDescriptor;

        public AfterCallInsertionPoint(String className, String methodDescriptor) {
            this.className = className;
            this.methodDescriptor = methodDescriptor;
        }

        public AfterCallInsertionPoint(String methodDescriptor) {
            this(null, methodDescriptor);
        }

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String targetClassName,
                                              MethodVisitor target) {
            // A point built with only a descriptor matches calls whose owner is the class passed
            // in here.
            String className = this.className != null ? this.className : targetClassName;
            return new AfterCallMethodVisitor(cv, target, source, sourceMethod, className, methodDescriptor);
        }

        private static final class AfterCallMethodVisitor extends FrameAndMaxInvalidatingMethodVisitor {

            private static final Logger LOG = CoreAgent.getLog(AfterCallMethodVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            private final ClassReader source;
            private final String className;
            private final String sourceMethod;
            private final String methodDescriptor;

            public AfterCallMethodVisitor(BaseClassVisitor cv,
                                          MethodVisitor target,
                                          ClassReader source,
                                          String sourceMethod,
                                          String className,
                                          String methodDescriptor) {
                super(target);
                this.cv = cv;
                this.source = source;
                this.className = className;
                this.sourceMethod = sourceMethod;
                this.methodDescriptor = methodDescriptor;
            }

            /**
             * The opcode and isInterface flag are ignored, so static, virtual, special and
             * interface calls all match. The owner is the class named in the instruction itself,
             * so a call made through a subclass reference names that subclass and does not match.
             */
            @Override
            public void visitMethodInsn(int opcode,
                                        String owner,
                                        String method,
                                        String descriptor,
                                        boolean isInterface) {
                // Forwarded first, so when the replayed code starts, the call's return value, if
                // any, is on top of the stack.
                super.visitMethodInsn(opcode, owner, method, descriptor, isInterface);
                // methodDescriptor holds name and descriptor together. For example, "close()V"
                // matches a call to close with descriptor "()V" on owner className.
                if (className.equals(owner)
                        && methodDescriptor.equals(method + descriptor)) {
                    LOG.trace(() -> "Adding code after call to method " + className + "." + methodDescriptor);
                    // insert code
                    source.accept(new MethodFilteringClassVisitor(
                            cv,
                            sourceMethod,
                            new CodeInsertingMethodVisitor(mv)
                    ), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    // Called once for every matching call; a join counts only the first.
                    cv.workIsDone();
                }
            }
        }

        @Override
        public String description() {
            return "after call to `" + className + "." + methodDescriptor + "`";
        }
    }

    /**
     * Inserts the source method's code just ahead of every matching call instruction.
     */
    public static final class BeforeCallInsertionPoint extends InsertionPoint {

        private final String className;
        private final String methodDescriptor;

        public BeforeCallInsertionPoint(String className, String methodDescriptor) {
            this.className = className;
            this.methodDescriptor = methodDescriptor;
        }

        public BeforeCallInsertionPoint(String methodDescriptor) {
            this(null, methodDescriptor);
        }

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String targetClassName,
                                              MethodVisitor target) {
            String className = this.className != null ? this.className : targetClassName;
            return new BeforeCallMethodVisitor(cv, target, source, sourceMethod, className, methodDescriptor);
        }

        private static final class BeforeCallMethodVisitor extends FrameAndMaxInvalidatingMethodVisitor {

            private static final Logger LOG = CoreAgent.getLog(BeforeCallMethodVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            private final ClassReader source;
            private final String className;
            private final String sourceMethod;
            private final String methodDescriptor;

            public BeforeCallMethodVisitor(BaseClassVisitor cv,
                                           MethodVisitor target,
                                           ClassReader source,
                                           String sourceMethod,
                                           String className,
                                           String methodDescriptor) {
                super(target);
                this.cv = cv;
                this.source = source;
                this.className = className;
                this.sourceMethod = sourceMethod;
                this.methodDescriptor = methodDescriptor;
            }

            @Override
            public void visitMethodInsn(int opcode,
                                        String owner,
                                        String method,
                                        String descriptor,
                                        boolean isInterface) {
                // The check runs before the call is forwarded, so the replayed code runs with the
                // call's receiver and arguments already pushed, under whatever it pushes itself.
                if (className.equals(owner)
                        && methodDescriptor.equals(method + descriptor)) {
                    LOG.trace(() -> "Adding code before call to method " + className + "." + methodDescriptor);
                    // insert code
                    source.accept(new MethodFilteringClassVisitor(
                            cv,
                            sourceMethod,
                            new CodeInsertingMethodVisitor(mv)
                    ), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    cv.workIsDone();
                }
                // The original call follows the inserted code, so it still consumes the operands
                // pushed before the insertion.
                super.visitMethodInsn(opcode, owner, method, descriptor, isInterface);
            }
        }

        @Override
        public String description() {
            return "before call to `" + className + "." + methodDescriptor + "`";
        }
    }

    /**
     * Discards the target method's code and writes the source method in its place.
     */
    public static final class MethodReplacingInsertionPoint extends InsertionPoint {

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String className,
                                              MethodVisitor target) {
            return new MethodReplacingVisitor(cv, target, source, sourceMethod);
        }

        /**
         * No delegate is given to super, so every event of the original method, from annotations
         * to instructions, is dropped. Only visitEnd acts.
         */
        private static final class MethodReplacingVisitor extends MethodVisitor implements Opcodes {

            private static final Logger LOG = CoreAgent.getLog(MethodReplacingVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            /**
             * Kept apart from the delegate slot, which stays empty so the original events go
             * nowhere.
             */
            private final MethodVisitor target;
            private final ClassReader source;
            private final String sourceMethod;
            private boolean hasDoneReplacement = false;

            public MethodReplacingVisitor(BaseClassVisitor cv,
                                          MethodVisitor target,
                                          ClassReader source,
                                          String sourceMethod) {
                super(Opcodes.ASM7);
                this.cv = cv;
                this.target = target;
                this.source = source;
                this.sourceMethod = sourceMethod;
            }

            /**
             * By the time visitEnd arrives, the whole original method has been discarded. The
             * source method is then replayed in full, including its own returns, its visitCode and
             * its visitEnd, which closes the target method. Only frames and max sizes are filtered
             * out on the way.
             */
            @Override
            public void visitEnd() {
                if (!hasDoneReplacement) {
                    LOG.trace(() -> "Replacing method code");
                    // insert code
                    source.accept(new MethodFilteringClassVisitor(
                            cv,
                            sourceMethod,
                            new FrameAndMaxInvalidatingMethodVisitor(target)
                    ), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    // visitEnd comes once per method, so this flag only keeps the replacement from
                    // running twice on the same visitor.
                    hasDoneReplacement = true;
                    cv.workIsDone();
                }
            }
        }

        @Override
        public String description() {
            return "instead of method";
        }
    }

    /**
     * Inserts the source method's code ahead of the target method's first instruction.
     */
    public static final class BeforeMethodBodyInsertionPoint extends InsertionPoint {

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String className,
                                              MethodVisitor target) {
            return new BeforeMethodBodyVisitor(cv, target, source, sourceMethod);
        }

        private static final class BeforeMethodBodyVisitor extends FrameAndMaxInvalidatingMethodVisitor {

            private static final Logger LOG = CoreAgent.getLog(BeforeMethodBodyVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            private final ClassReader source;
            private final String sourceMethod;
            private boolean hasDoneReplacement = false;

            public BeforeMethodBodyVisitor(BaseClassVisitor cv,
                                           MethodVisitor target,
                                           ClassReader source,
                                           String sourceMethod) {
                super(target);
                this.cv = cv;
                this.source = source;
                this.sourceMethod = sourceMethod;
            }

            /**
             * visitCode precedes every instruction of the target, so the replayed code, whose void
             * returns jump to a label after it, is the first thing to run.
             */
            @Override
            public void visitCode() {
                if (!hasDoneReplacement) {
                    LOG.trace(() -> "Adding code before method body");
                    // insert code
                    source.accept(new MethodFilteringClassVisitor(
                            cv,
                            sourceMethod,
                            new CodeInsertingMethodVisitor(mv)
                    ), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    hasDoneReplacement = true;
                    cv.workIsDone();
                }
            }
        }

        @Override
        public String description() {
            return "before body of method";
        }
    }

    /**
     * Runs the source method's code before the target method exits through a void return.
     */
    public static final class BeforeReturnInsertionPoint extends InsertionPoint {

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String className,
                                              MethodVisitor target) {
            return new BeforeReturnMethodVisitor(cv, target, source, sourceMethod);
        }

        private static final class BeforeReturnMethodVisitor extends FrameAndMaxInvalidatingMethodVisitor {

            private static final Logger LOG = CoreAgent.getLog(BeforeReturnMethodVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            private final ClassReader source;
            private final String sourceMethod;
            /**
             * Bound at the first void RETURN in instruction order; each later void RETURN jumps
             * back to it.
             */
            private final Label start = new Label();
            private boolean hasDoneReplacement = false;

            public BeforeReturnMethodVisitor(BaseClassVisitor cv,
                                             MethodVisitor target,
                                             ClassReader source,
                                             String sourceMethod) {
                super(target);
                this.cv = cv;
                this.source = source;
                this.sourceMethod = sourceMethod;
            }

            /**
             * For example, a body "if x goto L; A; RETURN; L: B; RETURN" becomes "if x goto L; A;
             * start: inserted code; RETURN; L: B; GOTO start". Both exits run the inserted code
             * once.
             */
            @Override
            public void visitInsn(int opcode) {
                // Only the void RETURN opcode triggers this. IRETURN, ARETURN and other value
                // returns, and exits through exceptions, pass through unchanged and get no
                // inserted code.
                if (!hasDoneReplacement && opcode == RETURN) {
                    LOG.trace(() -> "Adding code before return");
                    // insert replacement code
                    super.visitLabel(start);
                    source.accept(new MethodFilteringClassVisitor(
                            cv,
                            sourceMethod,
                            new CodeInsertingMethodVisitor(mv)
                    ), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    hasDoneReplacement = true;
                    // Emitted after the replayed code's end label, so the source's own returns,
                    // turned into jumps, also land on this RETURN.
                    super.visitInsn(opcode);
                    cv.workIsDone();
                } else if (opcode == RETURN) {
                    // replace (multiple) RETURN instructions with jump to start
                    super.visitJumpInsn(GOTO, start);
                } else {
                    super.visitInsn(opcode);
                }
            }
        }

        @Override
        public String description() {
            return "before return from method";
        }
    }

    /**
     * Adds instructions from an InstructionAdder before each matching call; no source class is
     * read.
     */
    public static final class BeforeCallAddingInsertionPoint extends InsertionPoint {


        private static final Logger LOG = CoreAgent.getLog(BeforeCallAddingInsertionPoint.class.getSimpleName());

        private final String className;
        private final String methodDescriptor;
        /**
         * Called at each match with the next visitor in the chain, where it writes its
         * instructions directly.
         */
        private final InstructionAdder adder;

        public BeforeCallAddingInsertionPoint(String className, String methodDescriptor, InstructionAdder adder) {
            this.className = className;
            this.methodDescriptor = methodDescriptor;
            this.adder = adder;
        }

        /**
         * getMethodVisitor never touches source, so transform passes null instead of reading a
         * class.
         */
        @Override
        public boolean requiresSourceReader() {
            return false;
        }

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String targetClassName,
                                              MethodVisitor target) {
            // className is used exactly as given, with no fallback to targetClassName; source and
            // sourceMethod are ignored.
            return new BeforeCallMethodVisitor(cv, target, className, methodDescriptor, adder);
        }

        private static final class BeforeCallMethodVisitor extends FrameAndMaxInvalidatingMethodVisitor {


            private static final Logger LOG = CoreAgent.getLog(BeforeCallMethodVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            private final String className;
            private final String methodDescriptor;
            private final InstructionAdder adder;

            public BeforeCallMethodVisitor(BaseClassVisitor cv,
                                           MethodVisitor target,
                                           String className,
                                           String methodDescriptor,
                                           InstructionAdder adder) {
                super(target);
                this.cv = cv;
                this.className = className;
                this.methodDescriptor = methodDescriptor;
                this.adder = adder;
            }

            @Override
            public void visitMethodInsn(int opcode,
                                        String owner,
                                        String method,
                                        String descriptor,
                                        boolean isInterface) {
                // Compares owner and name plus descriptor only, just as the before-call point
                // does. The adder's instructions come after the call's operands have been pushed.
                if (className.equals(owner)
                        && methodDescriptor.equals(method + descriptor)) {
                    LOG.trace(() -> "Adding code before call to method " + className + "." + methodDescriptor);
                    // insert code
                    adder.addInstructions(mv);
                    // Reported for every matching call; a join counts only the first.
                    cv.workIsDone();
                }
                // Forwarded after the added instructions, so the call still receives the operands
                // pushed before them.
                super.visitMethodInsn(opcode, owner, method, descriptor, isInterface);
            }
        }

        @Override
        public String description() {
            // Names only the method key, not the owner class.
            return "adding before call to `" + methodDescriptor + "`";
        }
    }

    /**
     * Adds instructions from an InstructionAdder after each matching call; no source class is
     * read.
     */
    public static final class AfterCallAddingInsertionPoint extends InsertionPoint {

        private static final Logger LOG = CoreAgent.getLog(AfterCallAddingInsertionPoint.class.getSimpleName());

        private final String className;
        private final String methodDescriptor;
        private final InstructionAdder adder;

        public AfterCallAddingInsertionPoint(String className, String methodDescriptor, InstructionAdder adder) {
            this.className = className;
            this.methodDescriptor = methodDescriptor;
            this.adder = adder;
        }

        @Override
        public boolean requiresSourceReader() {
            return false;
        }

        @Override
        public MethodVisitor getMethodVisitor(BaseClassVisitor cv,
                                              ClassReader source,
                                              String sourceMethod,
                                              String targetClassName,
                                              MethodVisitor target) {
            // className is used exactly as given, with no fallback to targetClassName.
            return new AfterCallMethodVisitor(cv, target, className, methodDescriptor, adder);
        }

        private static final class AfterCallMethodVisitor extends FrameAndMaxInvalidatingMethodVisitor {

            private static final Logger LOG = CoreAgent.getLog(AfterCallMethodVisitor.class.getSimpleName());

            private final BaseClassVisitor cv;
            private final String className;
            private final String methodDescriptor;
            private final InstructionAdder adder;

            public AfterCallMethodVisitor(BaseClassVisitor cv,
                                          MethodVisitor target,
                                          String className,
                                          String methodDescriptor,
                                          InstructionAdder adder) {
                super(target);
                this.cv = cv;
                this.className = className;
                this.methodDescriptor = methodDescriptor;
                this.adder = adder;
            }

            @Override
            public void visitMethodInsn(int opcode,
                                        String owner,
                                        String methodName,
                                        String methodDescriptor,
                                        boolean isInterface) {
                // Forwarded first, so the added instructions see the call's return value, if any,
                // on top of the stack.
                super.visitMethodInsn(opcode, owner, methodName, methodDescriptor, isInterface);
                // The parameter methodDescriptor shadows the field. Here the field holds the
                // configured name plus descriptor, and the parameter holds only the call's
                // descriptor.
                if (className.equals(owner)
                        && this.methodDescriptor.equals(methodName + methodDescriptor)) {
                    LOG.trace(() -> "Adding code after call to method " + className + "." + this.methodDescriptor);
                    // insert code
                    adder.addInstructions(mv);
                    cv.workIsDone();
                }
            }
        }

        @Override
        public String description() {
            return "adding after call to `" + methodDescriptor + "`";
        }
    }

    // matches a method inside a class
    private static final class MethodFilteringClassVisitor extends BaseClassVisitor {

        /**
         * The name followed by the descriptor of the one source method to replay.
         */
        private final String method;
        private final MethodVisitor target;
        /**
         * Only the field-store point passes a real logger; the other callers use the
         * three-argument constructor and get MutedLogger.INSTANCE.
         */
        private final Logger LOG;

        public MethodFilteringClassVisitor(BaseClassVisitor cv, String method, MethodVisitor target, Logger LOG) {
            super(cv, false);
            this.method = method;
            this.target = target;
            this.LOG = LOG;
        }

        /**
         * Used by every caller except the field-store point, so its tracing is silenced.
         */
        public MethodFilteringClassVisitor(BaseClassVisitor cv, String method, MethodVisitor target) {
            this(cv, method, target, MutedLogger.INSTANCE);
        }

        /**
         * For example, a key "init(I)V" matches a method named init with descriptor "(I)V". A
         * class file cannot declare two methods with the same name and descriptor, so at most one
         * method matches in each pass.
         */
        @Override
        public MethodVisitor visitMethod(int access,
                                         String method,
                                         String descriptor,
                                         String signature,
                                         String[] exceptions) {
            if (this.method.equals(method + descriptor)) {
                LOG.trace(() -> "Matching method " + method + descriptor);
                // Marks this filter's own work as done; the insertion visitor separately reports
                // to cv afterwards.
                workIsDone();
                // Returning target sends the matched method's events into the splicing visitor and
                // from there into the target method.
                return target;
            } else {
                LOG.trace(() -> "Ignoring method " + method + descriptor);
                // Non-matching methods are handed to the superclass's visitMethod.
                return super.visitMethod(access, method, descriptor, signature, exceptions);
            }
        }

        @Override
        protected String unfinishedWorkMessage() {
            // Names the method key and the working class, so a missing source method shows which
            // lookup failed.
            return "Unable find method `" + method + "` in `" + getWorkingClass() + "`";
        }
    }

    // replaces RETURN instructions with a GOTO to the end
    private static final class CodeInsertingMethodVisitor extends MethodVisitor implements Opcodes {

        /**
         * Bound in visitEnd after the last replayed instruction, so each void RETURN in the source
         * becomes a forward jump past the copied code.
         */
        private final Label end = new Label();

        /**
         * Instructions, including variable loads and stores, keep their slot numbers, so the
         * replayed code uses the same local slots as the target method at that point.
         */
        public CodeInsertingMethodVisitor(MethodVisitor target) {
            super(Opcodes.ASM7, target);
        }

        /**
         * This override and the ones below drop source events that describe the method rather than
         * its code, so only instructions reach the target.
         */
        @Override
        public void visitParameter(String name, int access) {
            // skip
        }

        @Override
        public AnnotationVisitor visitAnnotationDefault() {
            // skip
            return null;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            // skip
            return null;
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
            // skip
            return null;
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
            // skip
            return null;
        }

        @Override
        public void visitAttribute(Attribute attribute) {
            // skip
        }

        /**
         * The target's own visitMaxs arrives later through its visitor, and the values are
         * recomputed there.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // skip
        }

        /**
         * The target has already begun its code, so the source's start marker is not passed on.
         */
        @Override
        public void visitCode() {
            // skip
        }

        @Override
        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
            // skip
        }

        /**
         * Only void RETURN is rewritten. For example, "call hook; RETURN" becomes "call hook; GOTO
         * end; end:", and execution falls into the target's next instruction. Other return opcodes
         * are copied unchanged.
         */
        @Override
        public void visitInsn(int opcode) {
            // replace (multiple) RETURN instructions with jump to end
            if (opcode == RETURN) {
                super.visitJumpInsn(GOTO, end);
            } else {
                super.visitInsn(opcode);
            }
        }

        /**
         * visitEnd is not forwarded, so the target method stays open and its remaining
         * instructions follow the label.
         */
        @Override
        public void visitEnd() {
            super.visitLabel(end);
        }
    }

    /**
     * Base of the insertion visitors, so that no stale frame or max size from the target's
     * original code reaches the writer.
     */
    private static class FrameAndMaxInvalidatingMethodVisitor extends MethodVisitor implements Opcodes {

        public FrameAndMaxInvalidatingMethodVisitor(MethodVisitor target) {
            super(Opcodes.ASM7, target);
        }

        /**
         * Spliced code moves the target's offsets, so the old frames would no longer match the
         * code; they are rebuilt under COMPUTE_FRAMES.
         */
        @Override
        public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
            // skip to allow recomputation
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // Zeros are placeholders; with COMPUTE_FRAMES, ASM also recomputes the max stack and
            // locals.
            super.visitMaxs(0, 0);
        }
    }

    public interface InstructionAdder {
        /**
         * Receives the visitor that follows the point's own. In a join, the instructions written
         * here still pass through any later point's visitor before reaching the target.
         */
        void addInstructions(MethodVisitor visitor);
    }
}
