/*
 * Writes a 4 MiB jar of random bytes beside the test classes, then has eight threads ask JarJar
 * for its one entry at the same moment and checks that every thread gets back every byte. The jar
 * name carries System.nanoTime so separate runs do not collide, and the jar is deleted in the
 * finally block even when an assertion fails.
 */
package cinnamon.agent.core.util;

import org.junit.jupiter.api.Test;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * A nested jar that many threads ask for at once, as class loading does when the agent starts.
 */
class JarJarTest {

    @Test
    void threadsAskingForANestedJarAtOnceAllReadItsEntries() throws Exception {
        // 4 << 20 is 4,194,304 bytes; the fixed seed 1 produces the same bytes on every run.
        byte[] content = new byte[4 << 20];
        new java.util.Random(1).nextBytes(content);
        // Only the file name reaches JarJar below, so placing the jar in agent-jars under the root
        // of the test classes is what lets the lookup find it.
        Path jar = classPath().resolve("agent-jars/concurrent-" + System.nanoTime() + ".jar");
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("a/Big.class"));
            out.write(content);
        }
        int threads = 8;
        // Each task blocks at the barrier until all eight have arrived, so the calls start
        // together; the pool has exactly as many threads as the barrier has parties, or the
        // barrier could never trip.
        CyclicBarrier start = new CyclicBarrier(threads);
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<Future<byte[]>> reads = new ArrayList<>();
            for (int i = 0; i < threads; i++) {
                reads.add(pool.submit((Callable<byte[]>) () -> {
                    start.await();
                    return JarJar.getResourceAsBytes(jar.getFileName().toString(), "a/Big.class");
                }));
            }
            // get() rethrows a failure inside a task wrapped in ExecutionException, which fails
            // the test as well.
            for (Future<byte[]> read : reads) assertArrayEquals(content, read.get());
        } finally {
            pool.shutdown();
            Files.delete(jar);
        }
    }

    /**
     * Resolves the directory or jar that the test classes were loaded from.
     */
    private static Path classPath() throws URISyntaxException {
        return Paths.get(JarJarTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
