/*
 * Starts the agent three ways and checks that each one leads VersionInfo to report agent version
 * 2.15.0. The premain test reads it in this JVM directly; the other two launch child JVMs through
 * run, which merges stderr into stdout, allows 60 seconds and requires exit code 0. One child runs
 * the agent jar as a CLI over a copied class directory; the other attaches the jar to itself.
 */
package cinnamon.agent.tests;

import cinnamon.info.VersionInfo;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent as users start it: this JVM runs with -javaagent (premain), the CLI runs with java -jar,
 * and agentmain attaches the jar to a running JVM.
 */
class AgentStartTest {
    /**
     * Read from the agent.jar system property, which must be set for the child processes to start.
     */
    private static final String AGENT = System.getProperty("agent.jar");
    /**
     * The child JVMs use the same Java installation as this one.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    @Test
    void premainRewritesVersionInfo() {
        // Starts no child process; relies on the -javaagent this JVM itself runs with.
        assertEquals("2.15.0", VersionInfo.getVersionInfo().get("agent"));
    }

    @Test
    void versionOptionPrintsTheGreeting() throws Exception {
        String out = run(JAVA, "-jar", AGENT, "-version");
        assertTrue(out.contains("Agent version 2.15.0"), out);
    }

    @Test
    void classDirectoryIsRewritten(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // Copies the compiled VersionInfo into a fresh directory under its package path, so the
        // CLI has exactly one class to rewrite.
        Path file = dir.resolve("cinnamon/info/VersionInfo.class");
        Files.createDirectories(file.getParent());
        try (InputStream in = VersionInfo.class.getResourceAsStream("VersionInfo.class")) {
            Files.copy(in, file);
        }
        // The agent is both loaded with -javaagent and run as the main jar, with -d naming the
        // directory whose class is rewritten; --add-opens opens java.lang to unnamed modules.
        run(JAVA, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-javaagent:" + AGENT + "=force=true,safe=true",
            "-jar", AGENT, "-d", dir.toString(), "-cp", "");
        // The rewritten class, loaded on its own, now answers with this JVM's CoreAgent record.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // With a null parent, only cinnamon.info classes come from the rewritten
                // directory; everything else, including the classes the rewritten code calls,
                // comes from the system loader.
                return name.startsWith("cinnamon.info.") ? super.loadClass(name, resolve)
                    : ClassLoader.getSystemClassLoader().loadClass(name);
            }
        }) {
            // getVersionInfo is static, so invoke gets null as its target.
            Map<?, ?> map = (Map<?, ?>) loader.loadClass("cinnamon.info.VersionInfo").getMethod("getVersionInfo").invoke(null);
            assertEquals("2.15.0", map.get("agent"));
        }
    }

    @Test
    void agentmainRewritesVersionInfoOfARunningJvm() throws Exception {
        // The child needs this test's classes, for SelfAttach, plus the location VersionInfo was
        // loaded from.
        String cp = System.getProperty("java.class.path") + File.pathSeparator + Path.of(VersionInfo.class
            .getProtectionDomain().getCodeSource().getLocation().toURI());
        // jdk.attach.allowAttachSelf=true lets a JVM attach to its own process, which the attach
        // API refuses by default.
        String out = run(JAVA, "-Djdk.attach.allowAttachSelf=true", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "-cp", cp, SelfAttach.class.getName(), AGENT);
        assertTrue(out.contains("Agent version 2.15.0"), out);
        // The printed map holds the pair added through CoreAgent after attaching, showing that
        // VersionInfo answers from the agent's record.
        assertTrue(out.contains("VERSIONS={attached=yes}"), out);
    }

    /** Attaches the agent to its own JVM, then reads VersionInfo for the first time. */
    public static class SelfAttach {
        public static void main(String[] args) throws Exception {
            // The attach target is this very process, found by its own pid.
            com.sun.tools.attach.VirtualMachine vm = com.sun.tools.attach.VirtualMachine.attach(Long.toString(ProcessHandle.current().pid()));
            vm.loadAgent(args[0], "force=true,safe=true");
            vm.detach();
            // Looked up by name and invoked by reflection; addModuleVersion is static, so the
            // target is null.
            Class.forName("cinnamon.agent.core.CoreAgent").getMethod("addModuleVersion", String.class, String.class)
                .invoke(null, "attached", "yes");
            System.out.println("VERSIONS=" + VersionInfo.getVersionInfo());
        }
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(new ArrayList<>(Arrays.asList(command))).redirectErrorStream(true).start();
        // Closing the child's stdin straight away makes it see end of input rather than wait for
        // any.
        process.getOutputStream().close();
        // Reading all output before waitFor keeps the child from blocking on a full pipe;
        // readAllBytes returns once the child closes its output.
        byte[] out = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String text = new String(out, StandardCharsets.UTF_8);
        // The captured output is the failure message, so a nonzero exit shows what the child
        // printed.
        assertEquals(0, process.exitValue(), text);
        return text;
    }
}
