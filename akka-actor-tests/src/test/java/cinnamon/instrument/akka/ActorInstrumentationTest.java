/*
 * Runs a small actor application with RecordingInstrumentation configured and waits for the events
 * it records to match expected patterns, covering system start, actor creation, tell and ask,
 * stashing, failure, logging, unhandled messages, buffering, routing, dropped messages, scheduling
 * and shutdown. A second test checks that an empty instrumentations list leaves the system
 * disabled. A third runs the agent's CLI over an unpacked copy of the akka-actor jar and
 * disassembles ActorCell to check that invoke was wrapped. Every check goes through await, which
 * polls the shared events list for up to 10 seconds.
 */
package cinnamon.instrument.akka;

import akka.actor.AbstractActorWithStash;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;
import akka.routing.RoundRobinPool;
import akka.util.MessageBuffer;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.spi.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * An actor application run under the agent with the recording instrumentation configured.
 */
class ActorInstrumentationTest {

    /**
     * Each message produces one behaviour: ping answers pong, later is stashed until release
     * unstashes it, fail throws, warn logs a warning, buffer passes a message through a
     * MessageBuffer, block holds the actor on the gate for up to 10 seconds, and anything else is
     * unhandled.
     */
    public static class Echo extends AbstractActorWithStash {
        private final LoggingAdapter log = Logging.getLogger(getContext().getSystem(), this);
        /**
         * Static, so every Echo instance, including the routees and the slow actor, waits on the
         * same latch; once counted down, it stays open for the rest of the JVM.
         */
        static final CountDownLatch gate = new CountDownLatch(1);
        /**
         * Before release, later is stashed; after release, later is received and ignored.
         */
        private boolean released = false;

        @Override
        public Receive createReceive() {
            return receiveBuilder()
                .matchEquals("ping", m -> getSender().tell("pong", getSelf()))
                .matchEquals("later", m -> { if (!released) stash(); })
                .matchEquals("release", m -> { released = true; unstashAll(); })
                .matchEquals("fail", m -> { throw new IllegalStateException("boom"); })
                .matchEquals("warn", m -> log.warning("careful"))
                .matchEquals("buffer", m -> MessageBuffer.empty().append("held", getSelf()).forEach((msg, ref) -> { }))
                .matchEquals("block", m -> gate.await(10, TimeUnit.SECONDS))
                .build();
        }
    }

    /**
     * Polls every 10 ms until a recorded event matches the whole pattern, then fails after 10
     * seconds with the full event list in the message.
     */
    private static void await(String regex) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // nanoTime is monotonic, so changes to the wall clock cannot shorten or stretch the wait.
        while (System.nanoTime() < deadline) {
            if (RecordingInstrumentation.events.stream().anyMatch(e -> e.matches(regex))) return;
            Thread.sleep(10);
        }
        fail("No callback matches " + regex + " in " + RecordingInstrumentation.events);
    }

    private static ActorSystem start(String name, String config) {
        // The given settings take precedence; anything they leave out comes from the configuration
        // loaded from the class path.
        final Config cfg = ConfigFactory.parseString(config).withFallback(ConfigFactory.load());
        return ActorSystem.create(name, cfg);
    }

    @Test
    void anActorApplicationCallsItsInstrumentation() throws Exception {
        // stash-bounded defines a mailbox with capacity 1 and a zero push timeout, which the slow
        // actor below uses so that extra messages are dropped at once.
        final ActorSystem system = start("app",
            "akka.instrumentations = [\"cinnamon.instrument.akka.RecordingInstrumentation\"]\n" +
            "akka.scheduler.instrumentations = [\"cinnamon.instrument.akka.RecordingInstrumentation$Scheduler\"]\n" +
            "stash-bounded { mailbox-type = \"akka.dispatch.BoundedDequeBasedMailbox\", mailbox-capacity = 1, mailbox-push-timeout-time = 0s }");
        await("systemStarted\\(app\\)");
        // The quiet test expects false for a system with no instrumentations.
        assertTrue(ActorInstrumentation.isEnabled(system));

        final ActorRef echo = system.actorOf(Props.create(Echo.class), "echo");
        // await checks only that each event appears, not the order in which the creation events
        // arrive.
        await("actorCreated\\(echo,akka.actor.default-dispatcher\\)");
        await("actorStarted\\(echo\\)");
        await("systemMessageReceived\\(echo,sent:Create\\)");
        await("dispatcherStarted\\(akka.actor.default-dispatcher,dispatcher:akka.actor.default-dispatcher\\)");

        // the context returned for the tell arrives with the message, and an ask is reported
        assertEquals("pong", Patterns.ask(echo, "ping", Duration.ofSeconds(5)).toCompletableFuture().get(5, TimeUnit.SECONDS));
        await("actorReceived\\(echo,ping,echo\\$\\w+,told:ping\\)");
        await("actorCompleted\\(echo,ping,received:ping\\)");
        await("askCompleted\\(echo,ping,pong,ask:ping\\)");
        // warn never gets a reply, so this ask times out after 50 ms; only the askTimedOut event
        // is awaited, not the future.
        Patterns.ask(echo, "warn", Duration.ofMillis(50));
        await("askTimedOut\\(echo,warn,ask:warn\\)");
        await("mailboxScheduled\\(echo\\)");
        await("mailboxRunStarted\\(echo\\)");
        await("dispatcherExecute\\(akka.actor.default-dispatcher\\)");
        await("dispatcherInhabitants\\(akka.actor.default-dispatcher\\)");

        // a stashed message keeps its context when it is unstashed
        echo.tell("later", ActorRef.noSender());
        await("actorStashed\\(echo,later\\)");
        echo.tell("release", ActorRef.noSender());
        await("actorUnstashed\\(echo,1\\)");
        // later is received twice, when told and stashed and again when unstashed, each time with
        // the context of its original tell and deadLetters as sender, because noSender was used.
        assertEquals(2, RecordingInstrumentation.events.stream()
            .filter(e -> e.equals("actorReceived(echo,later,deadLetters,told:later)")).count());

        // The thrown exception makes the actor restart under default supervision, reported as a
        // failure event, an error log and a Recreate system message.
        echo.tell("fail", ActorRef.noSender());
        await("eventActorFailure\\(echo,boom\\)");
        await("eventLogError\\(boom\\)");
        await("systemMessageReceived\\(echo,sent:Recreate\\)");
        echo.tell("warn", ActorRef.noSender());
        await("eventLogWarning\\(careful\\)");
        // No case matches unknown, so the actor leaves it unhandled.
        echo.tell("unknown", ActorRef.noSender());
        await("eventUnhandled\\(echo,unknown\\)");
        echo.tell("buffer", ActorRef.noSender());
        await("messageUnbuffered\\(held,buffered:held\\)");

        // A round-robin pool of two Echo routees; the routed event is recorded under the router's
        // name.
        final ActorRef router = system.actorOf(new RoundRobinPool(2).props(Props.create(Echo.class)), "router");
        router.tell("warn", ActorRef.noSender());
        await("actorRouted\\(router,warn,told:warn\\)");

        // Once block holds the actor, the one-slot mailbox fills and later messages are dropped;
        // the pattern accepts two or three because timing decides which one is dropped.
        final ActorRef slow = system.actorOf(Props.create(Echo.class).withMailbox("stash-bounded"), "slow");
        slow.tell("block", ActorRef.noSender());
        slow.tell("one", ActorRef.noSender());
        slow.tell("two", ActorRef.noSender());
        slow.tell("three", ActorRef.noSender());
        await("actorMessageDropped\\(slow,(two|three)\\)");
        await("eventDeadLetter\\(slow,(two|three)\\)");
        // Releases the blocked actor so it can finish before shutdown.
        Echo.gate.countDown();

        // The task does nothing; only the scheduler callbacks are checked, with the delay shown as
        // 10 milliseconds.
        system.scheduler().scheduleOnce(Duration.ofMillis(10), () -> { }, system.dispatcher());
        await("scheduleOnceCompleted\\(scheduled:10 milliseconds\\)");
        // Scheduled an hour ahead and cancelled at once, so it never runs and only the
        // cancellation is reported.
        system.scheduler().scheduleOnce(Duration.ofHours(1), () -> { }, system.dispatcher()).cancel();
        await("scheduleOnceCancelled\\(scheduled:1 hour\\)");

        system.stop(echo);
        await("actorStopped\\(echo\\)");
        system.terminate();
        // Termination must complete, within 10 seconds, before systemShutdown is expected.
        system.getWhenTerminated().toCompletableFuture().get(10, TimeUnit.SECONDS);
        await("systemShutdown\\(app\\)");
    }

    @Test
    void withNoInstrumentationsTheAppRunsDisabled() throws Exception {
        // The empty list overrides any instrumentations from the loaded configuration.
        final ActorSystem system = start("quiet", "akka.instrumentations = []");
        final ActorRef echo = system.actorOf(Props.create(Echo.class), "quiet-echo");
        assertEquals("pong", Patterns.ask(echo, "ping", Duration.ofSeconds(5)).toCompletableFuture().get(5, TimeUnit.SECONDS));
        assertFalse(ActorInstrumentation.isEnabled(system));
        system.terminate();
    }

    @Test
    void theCliTransformsActorCell(@TempDir Path dir) throws Exception {
        // The akka-actor jar on this test's class path, found from ActorSystem's code source.
        final File akkaActor = new File(ActorSystem.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile jar = new JarFile(akkaActor)) {
            // Unpacks every file entry, keeping its path, so the CLI has a class directory to
            // rewrite; directory entries are skipped because createDirectories makes their paths.
            for (java.util.jar.JarEntry entry : java.util.Collections.list(jar.entries())) {
                if (entry.isDirectory()) continue;
                final Path target = dir.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                Files.copy(jar.getInputStream(entry), target);
            }
        }
        // The CLI gets akka-actor together with the Scala library and the config library it uses.
        final String classPath = String.join(File.pathSeparator, akkaActor.getPath(),
            new File(scala.Option.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        final String agent = System.getProperty("agent.jar");
        // -javaagent loads the agent and -jar runs its CLI over the -d directory; all output goes
        // to cli.log.
        final Process process = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-javaagent:" + agent + "=force=true,safe=true",
            "-jar", agent, "-d", dir.toString(), "-cp", classPath)
            .redirectErrorStream(true).redirectOutput(dir.resolve("cli.log").toFile()).start();
        // A timeout fails the test here, before exitValue is read from a process that is still
        // running.
        assertTrue(process.waitFor(5, TimeUnit.MINUTES));
        // The supplier reads the log only when the assertion fails.
        assertEquals(0, process.exitValue(), () -> read(dir.resolve("cli.log")));

        final StringWriter javap = new StringWriter();
        // javap from the running JDK writes the rewritten ActorCell, private members (-p) and
        // bytecode (-c) included, into one string.
        ToolProvider.findFirst("javap").get().run(new PrintWriter(javap), new PrintWriter(javap),
            "-p", "-c", dir.resolve("akka/actor/ActorCell.class").toString());
        // Keeps the text after the invoke(Envelope) signature, up to the first blank line; if the
        // signature is absent, indexing [1] throws and the test fails.
        final String invoke = javap.toString().split("public final void invoke\\(akka.dispatch.Envelope\\);")[1].split("\n\n")[0];
        assertTrue(invoke.contains("invoke$$original") && invoke.contains("ActorInstrumentation.isEnabled"), invoke);
    }

    /**
     * Returns the log text, or the exception's text if reading fails, so building the failure
     * message never throws.
     */
    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
