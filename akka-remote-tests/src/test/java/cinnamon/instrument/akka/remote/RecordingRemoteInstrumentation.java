/*
 * Records remote callbacks in one static list, with each entry prefixed by the name the instance
 * was created with. The prefix keeps events from two systems in the same JVM apart, e.g.
 * "b:remoteMessageReceived(echo,ping,told:ping,true,true)". Remote tells and system messages
 * return string contexts. remoteSerializeContext writes those contexts as UTF-8 bytes into the
 * buffer it is given, and remoteDeserializeContext turns the bytes back into the string, so the
 * receiving side records the sender's context. Sizes and times are recorded only as whether they
 * are positive. Every plain actor callback is overridden to do nothing, so only remote events are
 * recorded.
 */
package cinnamon.instrument.akka.remote;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.Logging;

import cinnamon.instrument.akka.ActorInstrumentation;
import cinnamon.instrument.akka.EmptyRemoteInstrumentation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each remote callback as "system:name(arguments)"; the contexts it returns are strings
 * that name the tell or the system message, and they travel as their UTF-8 bytes.
 */
public class RecordingRemoteInstrumentation extends EmptyRemoteInstrumentation {

    public static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The prefix for every record this instance makes.
     */
    private final String system;

    public RecordingRemoteInstrumentation(String system) {
        this.system = system;
    }

    /**
     * Reflection in ActorInstrumentation.create supplies the String here; the test's patterns
     * expect it to be the system name, e.g. "a".
     */
    public static ActorInstrumentation create(String name) {
        return new RecordingRemoteInstrumentation(name);
    }

    private void record(String event) {
        events.add(system + ":" + event);
    }

    private static String name(ActorRef ref) {
        return ref == null ? "null" : ref.path().name();
    }

    /**
     * Strings appear as they are; any other message appears as its class's simple name, e.g.
     * "Watch" or "SystemMessageEnvelope".
     */
    private static String describe(Object message) {
        return message instanceof String ? (String) message : message.getClass().getSimpleName();
    }

    @Override
    public Object remoteActorTold(ActorRef recipient, Object message, ActorRef sender) {
        record("remoteActorTold(" + name(recipient) + "," + describe(message) + ")");
        // Records the send and returns the context that travels with the message, e.g.
        // "told:ping".
        return "told:" + describe(message);
    }

    @Override
    public Object remoteSystemMessageSent(ActorRef recipient, SystemMessage message) {
        record("remoteSystemMessageSent(" + name(recipient) + "," + describe(message) + ")");
        return "sys:" + describe(message);
    }

    @Override
    public boolean remoteSerializationTimingEnabled() {
        // Returns true; the test then expects positive times in both the sent and the received
        // records.
        return true;
    }

    @Override
    public int remoteIdentifier() {
        return 7;
    }

    @Override
    public void remoteSerializeContext(Object context, ByteBuffer buffer) {
        // A null context writes no bytes. The cast expects the contexts this class makes, which
        // are all strings.
        if (context != null) buffer.put(((String) context).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object remoteDeserializeContext(ByteBuffer buffer, int length) {
        // Reads exactly length bytes, which moves the buffer's position past them. With a length
        // of zero the result is an empty string, not null.
        final byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void remoteMessageSent(Object message, Object context, int size, long time) {
        // Reducing size and time to booleans keeps the record the same from run to run.
        record("remoteMessageSent(" + describe(message) + "," + context + "," + (size > 0) + "," + (time > 0) + ")");
    }

    @Override
    public void remoteMessageReceived(ActorRef recipient, Object message, ActorRef sender, Object context, int size, long time) {
        record("remoteMessageReceived(" + name(recipient) + "," + describe(message) + "," + context + "," + (size > 0) + "," + (time > 0) + ")");
    }

    @Override
    public void remoteNodeQuarantined(Address selfAddress, Address remoteAddress, long uid, String reason) {
        record("remoteNodeQuarantined(" + selfAddress.hostPort() + "," + remoteAddress.hostPort() + "," + uid + "," + reason + ")");
    }

    @Override
    public void remoteFailureDetectorHeartbeat(Address selfAddress, Address remoteAddress) {
        record("remoteFailureDetectorHeartbeat(" + selfAddress.hostPort() + "," + remoteAddress.hostPort() + ")");
    }

    @Override
    public void remoteFailureDetectorPhi(Address selfAddress, Address remoteAddress, double phi) {
        // The phi value changes from run to run, so only the two addresses are recorded.
        record("remoteFailureDetectorPhi(" + selfAddress.hostPort() + "," + remoteAddress.hostPort() + ")");
    }

    // the actor callbacks: not recorded here

    @Override public void systemStarted(ActorSystem system) { }
    @Override public void systemShutdown(ActorSystem system) { }
    @Override public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) { }
    @Override public void actorStarted(ActorRef actor) { }
    @Override public void actorStopped(ActorRef actor) { }
    /**
     * Returns EMPTY_CONTEXT, which is null, so local message paths carry no context from this
     * class.
     */
    @Override public Object actorTold(ActorRef recipient, Object message, ActorRef sender) { return EMPTY_CONTEXT; }
    @Override public Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object toldContext) { return EMPTY_CONTEXT; }
    @Override public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) { }
    @Override public Object systemMessageSent(ActorRef recipient, SystemMessage message) { return EMPTY_CONTEXT; }
    @Override public Object systemMessageReceived(ActorRef actor, SystemMessage message, Object sentContext) { return EMPTY_CONTEXT; }
    @Override public void systemMessageCompleted(ActorRef actor, SystemMessage message, Object context) { }
    @Override public void eventActorFailure(ActorRef actor, Throwable cause) { }
    @Override public void eventLogError(Logging.Error error) { }
    @Override public void eventLogWarning(Logging.Warning warning) { }
    @Override public void eventUnhandled(ActorRef recipient, Object message, ActorRef sender) { }
    @Override public void eventDeadLetter(ActorRef recipient, Object message, ActorRef sender) { }
    @Override public void actorMessageDropped(ActorRef recipient, Object message, ActorRef sender) { }
    @Override public void actorStashed(ActorRef actor, Object message, ActorRef sender) { }
    @Override public void actorUnstashed(ActorRef actor, int count) { }
    @Override public void actorStashCleared(ActorRef actor, int count) { }
    /**
     * The count-free overload, which ActorInstrumentation documents as the typed stash buffer's
     * case.
     */
    @Override public void actorStashCleared(ActorRef actor) { }
    @Override public void actorRouted(ActorRef router, Object message, ActorRef sender, Object toldContext) { }
    @Override public Object dispatcherCreated(MessageDispatcher dispatcher) { return EMPTY_CONTEXT; }
    @Override public void dispatcherStarted(MessageDispatcher dispatcher, Object context) { }
    @Override public void dispatcherInhabitants(MessageDispatcher dispatcher, long inhabitants, Object context) { }
    @Override public void dispatcherExecute(MessageDispatcher dispatcher, Object context) { }
    @Override public void dispatcherShutdown(MessageDispatcher dispatcher, Object context) { }
    @Override public void mailboxScheduled(ActorRef actor) { }
    @Override public void mailboxRunStarted(ActorRef actor) { }
    @Override public void mailboxRunCompleted(ActorRef actor) { }
    @Override public void mailboxIdle(ActorRef actor) { }
    @Override public Object messageBuffered(Object message, ActorRef sender) { return EMPTY_CONTEXT; }
    @Override public void messageUnbuffered(Object message, ActorRef sender, Object context) { }
}
