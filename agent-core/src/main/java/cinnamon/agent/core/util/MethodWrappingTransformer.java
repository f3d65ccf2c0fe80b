/*
 * Describes which methods of a class get wrapped and hands the work to MethodWrappingClassVisitor
 * during a transformation. Instances act as immutable builders: each wrap call copies the
 * method-to-wrapper map into a new transformer, so a shared base instance can be extended without
 * affecting other users of it. At transform time the visitor gets a reader for the chosen source
 * class, the map and the interface flag, and class writing is told to recompute max stack and
 * locals.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.asm.MethodWrappingClassVisitor;
import cinnamon.shaded.asm.ClassWriter;

import java.util.HashMap;
import java.util.Map;

public class MethodWrappingTransformer extends AgentBuilder.Transformer {
    private final ClassBytesLoader classBytesLoader;
    private final String sourceClass;
    private final Map<String, String> methods;
    private final boolean isInterface;

    public MethodWrappingTransformer(ClassBytesLoader classBytesLoader, String sourceClass) {
        this(classBytesLoader, sourceClass, false);
    }

    public MethodWrappingTransformer(ClassBytesLoader classBytesLoader, String sourceClass, boolean isInterface) {
        this(classBytesLoader, sourceClass, new HashMap<>(), isInterface);
    }

    private MethodWrappingTransformer(ClassBytesLoader classBytesLoader, String sourceClass,
                                      Map<String, String> methods) {
        this(classBytesLoader, sourceClass, methods, false);
    }

    private MethodWrappingTransformer(ClassBytesLoader classBytesLoader, String sourceClass,
                                      Map<String, String> methods, boolean isInterface) {
        this.classBytesLoader = classBytesLoader;
        this.sourceClass = sourceClass;
        this.methods = methods;
        this.isInterface = isInterface;
    }

    public MethodWrappingTransformer wrap(String method) {
        // The wrapper name comes from around, so wrap("execute") maps "execute" to
        // "aroundExecute".
        return wrap(method, around(method));
    }

    public MethodWrappingTransformer wrap(String method, String wrapper) {
        HashMap<String, String> newMethods = new HashMap<>(this.methods.size() + 1);
        newMethods.putAll(this.methods);
        newMethods.put(method, wrapper);

        return new MethodWrappingTransformer(classBytesLoader, sourceClass, newMethods, isInterface);
    }

    @Override
    public int mergeWriteFlags(int writeFlags) {
        // Wrapped methods need their max stack and locals recomputed.
        return super.mergeWriteFlags(writeFlags | ClassWriter.COMPUTE_MAXS);
    }

    @Override
    public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation)
            throws Exception {
        // With no source class given, the class being transformed supplies its own bytes for the
        // reader.
        String source = sourceClass != null
                ? sourceClass
                : className;
        return transformation.withVisitor(
                new MethodWrappingClassVisitor(transformation.visitor, methods,
                        getClassReader(classBytesLoader, source), source, isInterface));
    }

    public static String around(String method) {
        // Only the first character is upper-cased; an empty name makes substring throw.
        return "around" + method.substring(0, 1).toUpperCase() + method.substring(1);
    }
}
