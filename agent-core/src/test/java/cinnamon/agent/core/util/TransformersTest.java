/*
 * Builds each transformer, runs it through AgentBuilder.ClassTransformer on the bytes of Target or
 * Target$Inner, defines the result in a fresh class loader and checks the rewritten behaviour by
 * reflection. Template members come from TargetTemplate, read through LOADER from the test
 * classes. transform wraps the transformers in a TransformerFilter mapped to this package. Its
 * fatal flag decides what a failing transformer does: with it set, the failure surfaces as
 * FailedInstrumentationException; without it, the result keeps the earlier transformers' changes,
 * or is null when the first one fails.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.FailedInstrumentationException;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.shaded.asm.ClassWriter;
import cinnamon.shaded.asm.MethodVisitor;
import cinnamon.shaded.asm.Opcodes;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transformers and visitors that every instrumenter builds on, run through AgentBuilder's
 * ClassTransformer as the agent runs them.
 */
class TransformersTest {
    /**
     * Internal, slash-separated names, the form that class files and these transformers use.
     */
    static final String TARGET = "cinnamon/agent/core/util/Target";
    static final String TEMPLATE = "cinnamon/agent/core/util/TargetTemplate";

    /** Reads template classes from the test classes instead of a nested jar. */
    static final ClassBytesLoader LOADER = new ClassBytesLoader() {
        @Override
        public InputStream getClassBytesAsStream(String className) {
            // The class name is internal, so appending .class gives its resource path.
            return TransformersTest.class.getClassLoader().getResourceAsStream(className + ".class");
        }
    };

    /**
     * Reads the untransformed class file; try-with-resources closes the stream afterwards.
     */
    static byte[] bytes(String name) throws IOException {
        try (InputStream in = LOADER.getClassBytesAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** Transforms a class with the given transformers, in order, for one filter on its package. */
    static byte[] transform(String name, boolean fatal, AgentBuilder.Transformer... transformers) throws IOException {
        // The filter ignores the resources and class name it receives and registers every
        // transformer for the one class name, in the order passed.
        AgentBuilder.TransformerFilter filter = (resources, className) -> {
            AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
            for (AgentBuilder.Transformer transformer : transformers) {
                builder = builder.transform(name, transformer);
            }
            return builder.getTransformers();
        };
        List<AgentBuilder.Mapping<AgentBuilder.TransformerFilter>> filters = new ArrayList<>();
        // Target and Target$Inner both start with this package prefix, so this filter is the one
        // consulted for them.
        filters.add(new AgentBuilder.Mapping<>("cinnamon/agent/core/util/", filter));
        // Receives the original bytes plus a Resources view over LOADER, and returns the rewritten
        // bytes, or null in the non-fatal case where the first transformer fails.
        return new AgentBuilder.ClassTransformer(filters, fatal).transform(name, bytes(name), Resources.in(LOADER));
    }

    /** Defines the rewritten class in a loader of its own and makes an instance. */
    static Object load(String name, byte[] bytes) throws Exception {
        // defineClass and loadClass take binary names, with dots.
        String binary = name.replace('/', '.');
        ClassLoader loader = new ClassLoader(TransformersTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Checking the name before delegating makes this loader define its own copy rather
                // than return the Target the parent already loaded; everything else, such as
                // TargetTemplate or OriginalMethod, comes from the parent. Each call builds a new
                // loader, so the same bytes can be defined more than once.
                return n.equals(binary) ? defineClass(n, bytes, 0, bytes.length) : super.loadClass(n, resolve);
            }
        };
        // Needs a public no-argument constructor, which Target and its Inner class both get by
        // default.
        return loader.loadClass(binary).getConstructor().newInstance();
    }

    /**
     * Invokes a public no-argument method, looked up by name on the runtime class.
     */
    static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    @Test
    void itemAddingCopiesFieldsAndMethodsRebasedToTheTarget() throws Exception {
        // Only the field extra and the method extra() are copied in, not the template's name(), so
        // extra() calls Target's own name(), which returns target.
        Object target = load(TARGET, transform(TARGET, true,
            new ItemAddingTransformer(LOADER, NameAndAccess.convert("extra"), NameAndAccess.convert("extra()Ljava/lang/String;"), TEMPLATE)));
        // The field is there but not initialised: only the constructor of the template set it.
        assertEquals("nulltarget", call(target, "extra"));
    }

    @Test
    void methodWrappingCallsTheOriginalWithTheWrappersArguments() throws Exception {
        Object target = load(TARGET, transform(TARGET, true, Helpers.wrapMethods(LOADER, TEMPLATE, "add(II)I")));
        // original: calls becomes 1 and returns 5; wrapper: 5 * 10 + 1
        assertEquals(51, target.getClass().getMethod("add", int.class, int.class).invoke(target, 2, 3));
        // getDeclaredMethod is needed here because getMethod sees only public methods.
        assertTrue(Modifier.isPrivate(target.getClass().getDeclaredMethod("add$$original", int.class, int.class).getModifiers()));
    }

    @Test
    void codeIsInsertedBeforeAndAfterACallAndBeforeReturn() throws Exception {
        // run() calls helper() once: beforeHelper adds 100, helper adds 1 and afterHelper adds
        // 1000, giving 1101.
        Object target = load(TARGET, transform(TARGET, true,
            Helpers.insertBeforeAndAfterCall(LOADER, "run()V", TARGET, "helper()V", TEMPLATE, "beforeHelper()V", "afterHelper()V")));
        call(target, "run");
        assertEquals(1101, target.getClass().getField("calls").get(target));

        // beforeHelper runs while the instance is constructed, so the fresh object already holds
        // 100 without any method being called.
        Object initialised = load(TARGET, transform(TARGET, true, Helpers.insertInitialization(LOADER, TEMPLATE, "beforeHelper()V")));
        assertEquals(100, initialised.getClass().getField("calls").get(initialised));
    }

    @Test
    void joinedInsertionPointsSucceedOnlyWhenBothInsert() throws Exception {
        // The point joined with itself must insert at the single helper() call in run() for both
        // halves, so beforeHelper runs twice: 100 + 100 + 1 = 201.
        CodeInsertingTransformer.InsertionPoint beforeHelper = new CodeInsertingTransformer.BeforeCallInsertionPoint(TARGET, "helper()V");
        Object target = load(TARGET, transform(TARGET, true,
            new CodeInsertingTransformer(LOADER, "run()V", beforeHelper.andThen(beforeHelper), TEMPLATE, "beforeHelper()V")));
        call(target, "run");
        assertEquals(201, target.getClass().getField("calls").get(target));

        // the first point inserts twice and the second never
        AgentBuilder.Transformer half = new CodeInsertingTransformer(LOADER, "runTwice()V",
            beforeHelper.andThen(new CodeInsertingTransformer.BeforeCallInsertionPoint(TARGET, "nothing()V")), TEMPLATE, "beforeHelper()V");
        // With fatal set, the half that found no nothing() call surfaces as
        // FailedInstrumentationException.
        assertThrows(FailedInstrumentationException.class, () -> transform(TARGET, true, half));
    }

    @Test
    void replacedMethodKeepsItsOriginalUnderAnotherName() throws Exception {
        // PREPEND_ORIGINAL moves Target's name() to originalName, and TargetTemplate's name()
        // takes its place.
        Object target = load(TARGET, transform(TARGET, true,
            Helpers.replaceMethodAndKeepOriginal(LOADER, TEMPLATE, Helpers.PREPEND_ORIGINAL, "name()Ljava/lang/String;")));
        assertEquals("wrapped", call(target, "name"));
        assertEquals("target", call(target, "originalName"));
    }

    @Test
    void accessChangingReportsAnItemItCannotFind() throws Exception {
        Object target = load(TARGET, transform(TARGET, true,
            new AccessChangingTransformer(LOADER, Arrays.asList(new NameAndAccess("calls", Opcodes.ACC_PRIVATE)), Collections.emptyList())));
        // getDeclaredField is needed because calls is no longer public, and getField sees only
        // public fields.
        assertTrue(Modifier.isPrivate(target.getClass().getDeclaredField("calls").getModifiers()));

        // Target has no member called nothing; the test expects the cause's message to name it.
        AgentBuilder.Transformer missing = new AccessChangingTransformer(LOADER, NameAndAccess.convert("nothing"), Collections.emptyList());
        FailedInstrumentationException e = assertThrows(FailedInstrumentationException.class, () -> transform(TARGET, true, missing));
        assertTrue(e.getCause().getMessage().contains("nothing"), e.getCause().getMessage());
    }

    @Test
    void classReplacingWritesTheLoadersClassInstead() throws Exception {
        // Builds by hand a class with Target's name, Object as its superclass and only a
        // constructor that calls super(); COMPUTE_FRAMES and COMPUTE_MAXS let ASM work out frames
        // and maxima, so visitMaxs can take zeros.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, TARGET, null, "java/lang/Object", null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        writer.visitEnd();
        byte[] replacement = writer.toByteArray();
        // Returns the hand-built replacement for any class name it is asked for.
        ClassBytesLoader loader = new ClassBytesLoader() {
            @Override
            public InputStream getClassBytesAsStream(String className) {
                return new java.io.ByteArrayInputStream(replacement);
            }
        };
        Object target = load(TARGET, transform(TARGET, true, new ClassReplacingTransformer(loader, TARGET)));
        // getDeclaredMethods does not list constructors, so zero shows that add, name, run and the
        // rest of Target are gone.
        assertEquals(0, target.getClass().getDeclaredMethods().length);
    }

    @Test
    void transformersRunInOrderOnNestedClassesAndStopAtAFailure() throws Exception {
        // The nested class's internal name joins its outer name with a dollar sign.
        String inner = TARGET + "$Inner";
        AgentBuilder.Transformer first = Helpers.replaceMethodAndKeepOriginal(LOADER, TEMPLATE, Helpers.PREPEND_ORIGINAL, "name()Ljava/lang/String;");
        AgentBuilder.Transformer second = Helpers.replaceMethodAndKeepOriginal(LOADER, TEMPLATE, Helpers.APPEND_ORIGINAL, "name()Ljava/lang/String;");
        // First moves Inner's name() to originalName and copies in the template's; second,
        // appending, moves that copy to nameOriginal and copies in another.
        Object target = load(inner, transform(inner, true, first, second));
        // the second transformer renamed the first one's copy and put its own in place
        assertEquals("wrapped", call(target, "nameOriginal"));
        assertEquals("inner", call(target, "originalName"));

        AgentBuilder.Transformer failing = Helpers.wrapMethods(LOADER, TEMPLATE, "nothing()V");
        // Not fatal: the wrapper finds no nothing() method, so the result keeps first's change but
        // lacks second's, as transformation stops at the failure.
        byte[] kept = transform(inner, false, first, failing, second);
        assertEquals("inner", call(load(inner, kept), "originalName"));
        // Without second's change, nameOriginal does not exist; load defines the same bytes again
        // in a new loader.
        assertThrows(NoSuchMethodException.class, () -> call(load(inner, kept), "nameOriginal"));
        // When the very first transformer fails, nothing is applied and the non-fatal transform
        // yields null instead of bytes.
        assertNull(transform(inner, false, failing, first));
    }
}
