/*
 * Finds class files and other resources by searching a fixed, ordered list of jar names through
 * JarJar; the first jar that yields a result wins.
 */
package cinnamon.agent.core.util;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClassBytesLoader {

    private final String[] jarNames;

    public ClassBytesLoader(String... jarNames) {
        this.jarNames = jarNames;
    }

    public InputStream getClassBytesAsStream(String className) {
        // Appends .class, so a/B is looked up as a/B.class.
        return getResourceAsStream(className + ".class");
    }

    public InputStream getResourceAsStream(String classFilename) {
        InputStream result = null;

        for (final String jarName : jarNames) {
            result = JarJar.getResourceAsStream(jarName, classFilename);
            if (result != null)
                break;
        }

        // Null when no jar has the resource or no jar names were given.
        return result;
    }

    public String getResourcePath(String filename) {
        String result = null;

        for (final String jarName : jarNames) {
            result = JarJar.getResourcePath(jarName, filename);
            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Uses the same search as getResourceAsStream but returns the bytes.
     */
    public byte[] getClassBytes(String className) {
        return getBytes(className + ".class");
    }

    public byte[] getBytes(String classFilename) {
        byte[] result = null;

        for (final String jarName : jarNames) {
            result = JarJar.getResourceAsBytes(jarName, classFilename);
            if (result != null)
                break;
        }

        return result;
    }

    public List<String> getClassesStartingWith(String prefix) {
        final List<String> result = new LinkedList<>();

        for (final String jarName : jarNames) {
            // Stops at the first jar that yields any names, so later jars are searched only while
            // the result is still empty.
            if (!result.isEmpty())
                break;

            result.addAll(JarJar.getClassesStartingWith(jarName, prefix));
        }

        return result;
    }

    @Override
    public String toString() {
        return "ClassBytesLoader(" + Arrays.toString(jarNames) + ")";
    }
}
