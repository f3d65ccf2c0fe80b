package cinnamon.agent.core.util;

import cinnamon.shaded.asm.ClassReader;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks for the presence of classes and for pre-instrumented versions of them
 */
public final class InstrumentationChecker {

    /**
     * @param target     the instrumented library
     * @param classCheck
     * @param methodName
     * @param resources
     * @param logger
     * @return false if the class is missing or already contains the method
     */
    public static boolean shouldInstrument(String target, String classCheck, String methodName, Resources resources,
                                           Logger logger) throws IOException {
        logger.debug(() -> "Checking pre-instrumentation with " + classCheck + " " + methodName);
        // The resource name is the internal class name plus ".class", for example "a/b/C.class".
        // null means the class is not visible through resources.
        InputStream classbytes = resources.getResourceAsStream(classCheck + ".class");
        if (classbytes == null) {
            logger.debug(() -> "Skipping " + target + " since we could not find " + classCheck);
            return false;
        }
        // If the method already exists, the class counts as pre-instrumented. An IOException while
        // reading the class bytes propagates to the caller.
        boolean isPreInstrumented;
        try (classbytes) {
            isPreInstrumented = MethodChecker.containsMethod(new ClassReader(classbytes), methodName);
        }
        if (isPreInstrumented) {
            logger.warn("Found pre-instrumented version of " + target + ". Not instrumenting classes!");
            return false;
        }
        return true;
    }

    /**
     * Checks presence only. The stream is never read, only closed.
     */
    public static boolean checkClassPresence (String target, String classCheck, Resources resources, Logger logger) {
        logger.debug(() -> "Checking class " + classCheck + " presence");
        InputStream classbytes = resources.getResourceAsStream(classCheck + ".class");
        if (classbytes == null) {
            logger.debug(() -> "Skipping " + target + " since we could not find " + classCheck);
            return false;
        }
        try {
            classbytes.close();
        } catch (IOException ignored) {
        }
        return true;
    }

}
