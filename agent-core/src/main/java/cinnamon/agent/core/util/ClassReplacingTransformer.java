/*
 * Swaps a class for replacement bytes. On each transform it wraps the transformation's current
 * visitor in a ClassReplacingClassVisitor, fed by a reader over the bytes that the
 * ClassBytesLoader supplies for the type name.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.asm.ClassReplacingClassVisitor;
import cinnamon.shaded.logging.Logger;

public class ClassReplacingTransformer extends AgentBuilder.Transformer {

    private static final Logger LOG = CoreAgent.getLog(ClassReplacingTransformer.class.getSimpleName());

    private final String className;
    private final ClassBytesLoader classBytesLoader;

    public ClassReplacingTransformer(ClassBytesLoader classBytesLoader, String className) {
        this.classBytesLoader = classBytesLoader;
        this.className = className;
    }

    @Override
    public int mergeReadFlags(int flags) {
        // The incoming flags are ignored, and 0 is merged instead.
        return super.mergeReadFlags(0);
    }

    @Override
    public int mergeWriteFlags(int flags) {
        // The incoming flags are ignored here as well, and 0 is merged.
        return super.mergeWriteFlags(0);
    }

    @Override
    public AgentBuilder.Transformation transform(String typeName, AgentBuilder.Transformation transformation) throws Exception {
        LOG.debug(() -> "Replacing class " + typeName);
        // A new reader is built on each call for the type being transformed.
        return transformation.withVisitor(new ClassReplacingClassVisitor(transformation.visitor,
                getClassReader(classBytesLoader, typeName)));
    }
}
