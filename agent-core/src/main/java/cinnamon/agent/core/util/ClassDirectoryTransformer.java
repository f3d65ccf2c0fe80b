/*
 * Rewrites compiled classes in place inside a directory tree. Each .class file is read and passed
 * with its slash-separated class name to a ClassTransformer, and the file is overwritten when a
 * different array comes back. Lookups the transformer makes try the directory first, then the
 * given loader. A separate helper turns a classpath string into file URLs.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

public class ClassDirectoryTransformer {

    private static final Logger LOG = CoreAgent.getLog(ClassDirectoryTransformer.class.getSimpleName());

    public static void transform(Path classDirectory, ClassLoader loader, AgentBuilder.ClassTransformer classTransformer) {
        try {
            // The Resources are built once and shared by every file visited during the walk.
            Resources resources = Resources.in(classDirectory)
                    .fallbackTo(Resources.in(loader));

            Files.walkFileTree(classDirectory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                    String relativePath = classDirectory.relativize(path).toString();
                    // For the relative path "com/x/Foo.class" the index is 9, giving the name
                    // "com/x/Foo". An index of 0 (a file named just ".class") or -1 (no ".class"
                    // at all) skips the file.
                    int index = relativePath.lastIndexOf(".class");
                    if (index > 0) {
                        String className = normalizeClassName(relativePath.substring(0, index));
                        byte[] bytes = Files.readAllBytes(path);
                        byte[] transformedBytes = classTransformer.transform(className, bytes, resources);
                        // A null result and the very same array both mean no change, so the file
                        // is left untouched.
                        if (transformedBytes != null && transformedBytes != bytes) {
                            try {
                                LOG.debug(() -> "Writing new class file to " + path);
                                Files.write(path, transformedBytes);
                            } catch (IOException ex) {
                                // A failed write is only logged, and the walk goes on to the next
                                // file.
                                LOG.error("Failed to write class file " + path, ex);
                            }
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Errors from the walk are logged rather than thrown, so the caller gets no failure
            // signal.
            LOG.error("Failed to transform class directory " + classDirectory, e);
        }
    }

    public static URL[] classpathToUrls(String classpath) {
        // A null classpath yields an empty array.
        if (classpath == null) {
            return new URL[0];
        }

        return Stream.of(classpath.split(File.pathSeparator))
                .flatMap(entry -> {
                    try {
                        return Stream.of(Paths.get(entry).toUri().toURL());
                    } catch (MalformedURLException e) {
                        // Entries that cannot become URLs are dropped, so the array may hold fewer
                        // URLs than there are entries.
                        return Stream.empty();
                    }
                })
                .toArray(URL[]::new);
    }

    private static String normalizeClassName(String name) {
        // With a backslash separator, "com\x\Foo" becomes "com/x/Foo".
        return File.separator.equals("/") ? name : name.replace(File.separator, "/");
    }

}
