/*
 * Attaches extra classes to a transformation without wrapping its visitor. Each transform call
 * reads the named classes through the loader and queues them, along with any force-load names, for
 * AgentBuilder to add after the target class is written.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClassAddingTransformer extends AgentBuilder.Transformer {

    private static final Logger LOG = CoreAgent.getLog(ClassAddingTransformer.class.getSimpleName());

    private final ClassBytesLoader classBytesLoader;

    private final List<String> classNames;
    private final List<String> forceClasses;

    public ClassAddingTransformer(ClassBytesLoader classBytesLoader, List<String> classNames, List<String> forceClasses) {
        this.classBytesLoader = classBytesLoader;
        this.classNames = classNames;
        this.forceClasses = forceClasses;
    }

    public ClassAddingTransformer(ClassBytesLoader loader, String... classNames) {
        // The varargs form requests no forced classes.
        this(loader, Arrays.asList(classNames), Collections.emptyList());
    }

    @Override
    public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation transformation) throws Exception {
        final List<ClassReader> readers = new ArrayList<>();
        for (String newClassName : classNames) {
            LOG.debug(() -> "Loading new class " + newClassName);

            // The bytes are read again on every call. A class that cannot be read throws
            // IOException, which fails this transformer.
            readers.add(getClassReader(classBytesLoader, newClassName));
        }

        return transformation.withClasses(readers, forceClasses);
    }
}
