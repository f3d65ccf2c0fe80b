/*
 * Runs premain against a proxy Instrumentation and main against a temporary directory. The
 * delegate counts how often its adders are fetched and records each class name its filter sees.
 * CoreAgent.SAFE and CoreAgent.FORCE are static, so the tests share them.
 */
package cinnamon.agent.core;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.TransformerFilterAdder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The arguments of premain and the options of main. */
class CoreAgentTest {
    /** A delegate whose one filter records the classes it is asked about. */
    static class Delegate implements AgentDelegate {
        final List<String> seen = new ArrayList<>();
        int adderCalls = 0;

        @Override
        public List<TransformerFilterAdder> getTransformerFilterAdders() {
            adderCalls++;
            // The empty prefix matches any class name, and the empty transformer list leaves every
            // class unchanged.
            return Collections.singletonList(builder -> builder.filterStartsWith("", (resources, name) -> {
                seen.add(name);
                return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            }));
        }

        @Override
        public String infoGreetingMessage() {
            return "test agent";
        }
    }

    @Test
    void premainReadsItsArgumentsAndInstallsOneTransformer() {
        List<Object> added = new ArrayList<>();
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
                // Only the first argument of addTransformer is kept; every call returns null.
                if (method.getName().equals("addTransformer")) added.add(args[0]);
                return null;
            });
        Delegate delegate = new Delegate();
        // The unknown key is passed over, and the values YES and On, in mixed case, still turn on
        // SAFE and FORCE.
        CoreAgent.premain("unknown=1,safe=YES,force=On,loglevel=error", instrumentation, delegate);
        assertTrue(CoreAgent.SAFE);
        assertTrue(CoreAgent.FORCE);
        assertEquals(1, delegate.adderCalls);
        assertEquals(1, added.size());
        assertTrue(added.get(0) instanceof ClassFileTransformer);
    }

    @Test
    void mainTransformsADirectoryOnlyWhenAskedTo(@TempDir Path dir) throws Exception {
        Delegate delegate = new Delegate();
        CoreAgent.main(new String[] {"-d", dir.toString(), "-version"}, delegate);
        // Neither run fetches the adders, as the check below shows.
        CoreAgent.main(new String[] {"-cp", ""}, delegate);
        assertEquals(0, delegate.adderCalls);

        Files.createDirectories(dir.resolve("a/b"));
        // Both files are empty; only the .class file reaches the filter, named by its path below
        // the directory without the extension.
        Files.write(dir.resolve("a/b/C.class"), new byte[0]);
        Files.write(dir.resolve("a/b/notes.txt"), new byte[0]);
        // SAFE is set here so this run does not depend on whether the premain test ran first.
        CoreAgent.SAFE = true;
        CoreAgent.main(new String[] {"-fatal-errors", "-d", dir.toString(), "-loglevel", "error", "-cp"}, delegate);
        assertEquals(Collections.singletonList("a/b/C"), delegate.seen);
    }
}
