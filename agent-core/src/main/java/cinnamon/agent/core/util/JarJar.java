/*
 * Copies files bundled under "agent-jars/" on the system class path into a temporary directory
 * made once when the class loads, then reads jar entries from those copies. Every static helper
 * goes through the singleton's loadFile, so a file is extracted once and later calls reuse the
 * copy. Each entry lookup runs through getResourceAndApply, which opens the archive, finds the
 * entry and passes both to a callback, yielding null when the entry is absent or reading fails.
 * The extracted files and the directory are marked for deletion on exit.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarJar {

    private static final Logger LOG = CoreAgent.getLog(JarJar.class.getSimpleName());
    /**
     * Created during static initialisation, and the constructor logs through LOG, so LOG must stay
     * declared above this field.
     */
    private static JarJar INSTANCE = new JarJar("agent-jars/");
    private final Path tempDirectory;
    private final String basePath;

    public static File load(String pathToFile) {
        return INSTANCE.loadFile(pathToFile);
    }

    public static JarFile loadJar(String pathToJar) {
        try {
            File file = INSTANCE.loadFile(pathToJar);
            return new JarFile(file);
        } catch (IOException e) {
            LOG.error("Cannot create JarFile for file name: " + pathToJar);
        }
        return null;
    }

    public static InputStream getResourceAsStream(String jarFileName, String entryName) {
        return getResourceAndApply(jarFileName, entryName, ZipFile::getInputStream);
    }

    public static String getResourcePath(String jarFileName, String entryName) {
        // Builds a display path such as "/tmp/cinnamonX/a.jar!b/C.class" from the extracted file's
        // path and the entry name.
        return getResourceAndApply(jarFileName, entryName, (jarfile, zipEntry) -> jarfile.getName() + "!" + zipEntry.getName());
    }

    public static byte[] getResourceAsBytes(String jarFileName, String entryName) {
        return getResourceAndApply(jarFileName, entryName, (jarFile, zipEntry) -> {
                    // The array is sized from the entry's recorded size, and readFully fills it
                    // completely or throws.
                    byte[] bytes = new byte[(int) zipEntry.getSize()];
                    DataInputStream input = new DataInputStream(jarFile.getInputStream(zipEntry));
                    input.readFully(bytes);
                    input.close();
                    return bytes;
                }
        );
    }

    public static List<String> getClassesStartingWith(String jarfileName, String match) {
        File jarFile = INSTANCE.loadFile(jarfileName);
        List<String> classes = new LinkedList<>();
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith(match)) {
                    // Only names with text before ".class" are kept, and the suffix is cut off:
                    // "a/B.class" becomes "a/B", while entries without ".class" are skipped.
                    int classIndex = entryName.lastIndexOf(".class");
                    if (classIndex > 0) {
                        String className = entryName.substring(0, classIndex);
                        if (LOG.isTraceEnabled()) LOG.trace("Getting class " + className);
                        classes.add(className);
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Failed to find entries starting with " + match + " from " + jarfileName, e);
        }
        return classes;
    }

    public static <R> R getResourceAndApply(String jarFileName, String entryName,
                                            PossiblyThrowingBiFunction<ZipFile, ZipEntry, R> apply) {
        File jarFile = INSTANCE.loadFile(jarFileName);
        R result = null;
        try {
            // The archive is left open after return, so a stream handed back by the callback, as
            // in getResourceAsStream, is still readable.
            ZipFile zipFile = new ZipFile(jarFile);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to find zipEntry " + entryName + " in " + jarFile.getAbsolutePath());
                    // Listing every entry only at trace level helps to spot a misspelt entry name
                    // without flooding debug output.
                    if (LOG.isTraceEnabled()) {
                        // List the existing entries to help finding the missing one
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        if (!entries.hasMoreElements()) LOG.trace("No entries found for " + zipFile.getName());
                        while (entries.hasMoreElements()) {
                            ZipEntry e = entries.nextElement();
                            LOG.trace("Existing entry " + e.getName());
                        }
                    }
                }
            } else result = apply.apply(zipFile, entry);
        } catch (IOException e) {
            LOG.error("Failed to load resource " + entryName + " from " + jarFileName, e);
        }
        return result;
    }

    private JarJar(String basePath) {
        this.basePath = basePath;
        Path dir = null;
        try {
            // The directory name starts with "cinnamon"; if creation fails the field stays null,
            // and every later loadFile call fails and logs.
            dir = Files.createTempDirectory("cinnamon");
        } catch (IOException e) {
            LOG.error("Failed to create temporary directory", e);
        }
        this.tempDirectory = dir;
        if (tempDirectory != null) tempDirectory.toFile().deleteOnExit();
    }

    /**
     * Synchronized so two threads can't both see the file as missing and copy it at the same time;
     * errors are logged, never thrown.
     */
    public synchronized File loadFile(String fileName) {
        String path = basePath + fileName;
        File extracted = null;
        try (InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(path)) {
            Path tempPath = tempDirectory.resolve(fileName);
            extracted = tempPath.toFile();
            // Copying only when the file is absent makes extraction happen once per file name for
            // this directory.
            if (!extracted.exists()) {
                Files.copy(is, tempPath);
                extracted.deleteOnExit();
            }
        } catch (Exception e) {
            LOG.error("Failed Loading file " + path, e);
        }
        return extracted;
    }

    /**
     * Unlike java.util.function.BiFunction it may throw IOException, so ZipFile::getInputStream
     * can be passed directly.
     */
    private interface PossiblyThrowingBiFunction<T, U, R> {

        R apply(T t, U u) throws IOException;
    }
}
