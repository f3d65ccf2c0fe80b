package cinnamon.instrument.akka.remote;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.ExtendedActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.remote.RemoteActorRefProvider;

import com.typesafe.config.ConfigFactory;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Two actor systems in this JVM, on 127.0.0.1, talk over Artery and over classic remoting, each
 * with the recording remote instrumentation configured.
 */
class RemoteInstrumentationTest {

    /**
     * Replies only to "ping". The reply goes to the ask's temporary actor, whose generated name is
     * why the pong patterns use [\w$]+.
     */
    public static class Echo extends AbstractActor {
        @Override
        public Receive createReceive() {
            return receiveBuilder().matchEquals("ping", m -> getSender().tell("pong", getSelf())).build();
        }
    }

    /**
     * Watching the remote echo sends a Watch system message across; the test then waits for
     * failure detector heartbeats and phi values between the two systems.
     */
    public static class Watcher extends AbstractActor {
        private final ActorRef watched;

        public Watcher(ActorRef watched) {
            this.watched = watched;
        }

        @Override
        public void preStart() {
            getContext().watch(watched);
        }

        @Override
        public Receive createReceive() {
            return receiveBuilder().build();
        }
    }

    /**
     * Port 0 lets the operating system pick a free port, so both systems can run in one JVM; the
     * actual address is read back from the provider.
     */
    private static final String ARTERY =
        "akka.remote.artery.canonical.hostname = 127.0.0.1\n" +
        "akka.remote.artery.canonical.port = 0\n";

    private static final String CLASSIC =
        "akka.remote.artery.enabled = off\n" +
        "akka.remote.classic.enabled-transports = [\"akka.remote.classic.netty.tcp\"]\n" +
        "akka.remote.classic.netty.tcp.hostname = 127.0.0.1\n" +
        "akka.remote.classic.netty.tcp.port = 0\n";

    /**
     * The 200ms intervals make heartbeats and phi reports appear well within await's 10 seconds.
     * Falling back to ConfigFactory.load keeps the rest of the loaded configuration in force.
     */
    private static ActorSystem start(String name, String transport) {
        return ActorSystem.create(name, ConfigFactory.parseString(transport +
            "akka.actor.provider = remote\n" +
            "akka.instrumentations = [\"cinnamon.instrument.akka.remote.RecordingRemoteInstrumentation\"]\n" +
            "akka.remote.use-unsafe-remote-features-outside-cluster = on\n" +
            "akka.remote.warn-about-direct-use = off\n" +
            "akka.remote.watch-failure-detector.heartbeat-interval = 200ms\n" +
            "akka.remote.watch-failure-detector.unreachable-nodes-reaper-interval = 200ms\n")
            .withFallback(ConfigFactory.load()));
    }

    private static RemoteActorRefProvider provider(ActorSystem system) {
        return (RemoteActorRefProvider) ((ExtendedActorSystem) system).provider();
    }

    /**
     * The regex must match an entire entry. The list is polled every 10ms for up to 10 seconds,
     * and the failure message shows everything recorded so far.
     */
    private static void await(String event) throws InterruptedException {
        final Pattern pattern = Pattern.compile(event);
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            if (RecordingRemoteInstrumentation.events.stream().anyMatch(e -> pattern.matcher(e).matches())) return;
            Thread.sleep(10);
        }
        fail("No callback matches " + event + " in " + RecordingRemoteInstrumentation.events);
    }

    /**
     * a asks b's echo and watches it; the context of each tell and system message is read back on
     * the other side. Failure detector heartbeats are reported with a's own address, and a
     * quarantine of b is reported.
     */
    private static void exchange(String a, String b, String transport, String watchMessage) throws Exception {
        final ActorSystem systemA = start(a, transport);
        final ActorSystem systemB = start(b, transport);
        try {
            final Address addressA = provider(systemA).getDefaultAddress();
            final Address addressB = provider(systemB).getDefaultAddress();
            // Looked up by reflection, since ActorSystem does not declare it; it must equal the
            // provider's default address.
            assertEquals(addressA, systemA.getClass().getMethod("cnmSelfAddress").invoke(systemA));

            systemB.actorOf(Props.create(Echo.class), "echo");
            final ActorRef echo = provider(systemA).resolveActorRef(addressB + "/user/echo");
            assertEquals("pong", Patterns.ask(echo, "ping", Duration.ofSeconds(10)).toCompletableFuture().get(10, TimeUnit.SECONDS));
            await(a + ":remoteActorTold\\(echo,ping\\)");
            await(a + ":remoteMessageSent\\(ping,told:ping,true,true\\)");
            // B records the context "told:ping" that A created, which shows the context crossed
            // the wire.
            await(b + ":remoteMessageReceived\\(echo,ping,told:ping,true,true\\)");
            await(b + ":remoteActorTold\\([\\w$]+,pong\\)");
            await(a + ":remoteMessageReceived\\([\\w$]+,pong,told:pong,true,true\\)");

            systemA.actorOf(Props.create(Watcher.class, echo), "watcher");
            await(a + ":remoteSystemMessageSent\\(echo,Watch\\)");
            // The message name depends on the transport: Artery delivers the Watch inside a
            // SystemMessageEnvelope, while classic remoting delivers it as Watch. In both cases
            // the context arrives as "sys:Watch".
            await(b + ":remoteMessageReceived\\(echo," + watchMessage + ",sys:Watch,true,true\\)");
            // Pattern.quote keeps the dots and colons in host:port from being read as regex
            // syntax.
            await(a + ":remoteFailureDetectorHeartbeat\\(" + Pattern.quote(addressA.hostPort() + "," + addressB.hostPort()) + "\\)");
            await(a + ":remoteFailureDetectorPhi\\(" + Pattern.quote(addressA.hostPort() + "," + addressB.hostPort()) + "\\)");

            // No uid is given, and the quarantine record expects a uid of 0 together with the
            // reason "test".
            provider(systemA).quarantine(addressB, scala.Option.empty(), "test");
            await(a + ":remoteNodeQuarantined\\(" + Pattern.quote(addressA.hostPort() + "," + addressB.hostPort()) + ",0,test\\)");
        } finally {
            systemA.terminate();
            systemB.terminate();
            // Waits for both systems to finish terminating, up to 20 seconds each, so their ports
            // and threads are released before the next run.
            systemA.getWhenTerminated().toCompletableFuture().get(20, TimeUnit.SECONDS);
            systemB.getWhenTerminated().toCompletableFuture().get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void arteryCarriesTheContextBetweenSystems() throws Exception {
        exchange("a", "b", ARTERY, "SystemMessageEnvelope");
    }

    @Test
    void classicRemotingCarriesTheContextBetweenSystems() throws Exception {
        // Uses the names c and d so the classic run's awaits cannot match records left over from
        // the Artery run.
        exchange("c", "d", CLASSIC, "Watch");
    }
}
