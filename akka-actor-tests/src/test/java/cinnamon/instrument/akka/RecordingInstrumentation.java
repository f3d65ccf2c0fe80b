/*
 * Records actor, dispatcher, mailbox, ask and scheduler callbacks as strings in one static list,
 * so a test can assert the sequence of callbacks an actor system makes. Callbacks that begin
 * something (actorTold, actorReceived, systemMessageSent, dispatcherCreated, messageBuffered,
 * askStarted, scheduleOnceScheduled) return a string context made from their message. The matching
 * later callback records that context, which links the two: telling "ping" yields "told:ping",
 * which then appears in the actorReceived record. The nested Scheduler appends to the same list
 * through the shared private record method. Nothing here clears the list, so entries pile up
 * across every system and test in the JVM.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.Logging;
import akka.util.Timeout;

import cinnamon.instrument.akka.scheduler.EmptyAkkaSchedulerInstrumentation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import scala.concurrent.duration.FiniteDuration;

/**
 * Records each callback as "name(arguments)", actors by name; the contexts it returns are
 * strings that name the tell or the ask.
 */
public class RecordingInstrumentation extends EmptyActorInstrumentation implements AskPatternActorInstrumentation {

    /**
     * A copy-on-write list lets callbacks on dispatcher threads append while a test thread
     * iterates over it without a ConcurrentModificationException.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Takes none of the arguments ActorInstrumentation.create can offer, which that class's
     * contract allows.
     */
    public static ActorInstrumentation create() {
        return new RecordingInstrumentation();
    }

    /**
     * A null ref, such as a tell with no sender, is written as "null". Otherwise only the last
     * path element is written, so "/user/echo" becomes "echo".
     */
    static String name(ActorRef ref) {
        return ref == null ? "null" : ref.path().name();
    }

    private static void record(String event) {
        events.add(event);
    }

    @Override
    public void systemStarted(ActorSystem system) {
        record("systemStarted(" + system.name() + ")");
    }

    @Override
    public void systemShutdown(ActorSystem system) {
        record("systemShutdown(" + system.name() + ")");
    }

    @Override
    public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) {
        record("actorCreated(" + name(actor) + "," + dispatcher.id() + ")");
    }

    @Override
    public void actorStarted(ActorRef actor) {
        record("actorStarted(" + name(actor) + ")");
    }

    @Override
    public void actorStopped(ActorRef actor) {
        record("actorStopped(" + name(actor) + ")");
    }

    /**
     * Returns without recording; its context is recorded later by actorReceived or actorRouted,
     * e.g. "told:ping".
     */
    @Override
    public Object actorTold(ActorRef recipient, Object message, ActorRef sender) {
        return "told:" + message;
    }

    @Override
    public Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object toldContext) {
        // Records the context from actorTold, and returns a new context that actorCompleted
        // records, e.g. actorCompleted(x,ping,received:ping).
        record("actorReceived(" + name(actor) + "," + message + "," + name(sender) + "," + toldContext + ")");
        return "received:" + message;
    }

    @Override
    public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
        record("actorCompleted(" + name(actor) + "," + message + "," + context + ")");
    }

    @Override
    public Object systemMessageSent(ActorRef recipient, SystemMessage message) {
        // Uses only the class's simple name, so the context does not depend on the message's
        // fields, e.g. "sent:Watch".
        return "sent:" + message.getClass().getSimpleName();
    }

    @Override
    public Object systemMessageReceived(ActorRef actor, SystemMessage message, Object sentContext) {
        record("systemMessageReceived(" + name(actor) + "," + sentContext + ")");
        // Returns null, the value of EMPTY_CONTEXT, so no context is passed on from a system
        // message.
        return null;
    }

    @Override
    public void eventActorFailure(ActorRef actor, Throwable cause) {
        // A cause with no message is written as "null" by the string concatenation.
        record("eventActorFailure(" + name(actor) + "," + cause.getMessage() + ")");
    }

    @Override
    public void eventLogWarning(Logging.Warning warning) {
        record("eventLogWarning(" + warning.message() + ")");
    }

    @Override
    public void eventLogError(Logging.Error error) {
        record("eventLogError(" + error.message() + ")");
    }

    @Override
    public void eventUnhandled(ActorRef recipient, Object message, ActorRef sender) {
        record("eventUnhandled(" + name(recipient) + "," + message + ")");
    }

    @Override
    public void eventDeadLetter(ActorRef recipient, Object message, ActorRef sender) {
        record("eventDeadLetter(" + name(recipient) + "," + message + ")");
    }

    @Override
    public void actorMessageDropped(ActorRef recipient, Object message, ActorRef sender) {
        record("actorMessageDropped(" + name(recipient) + "," + message + ")");
    }

    @Override
    public void actorStashed(ActorRef actor, Object message, ActorRef sender) {
        record("actorStashed(" + name(actor) + "," + message + ")");
    }

    @Override
    public void actorUnstashed(ActorRef actor, int count) {
        record("actorUnstashed(" + name(actor) + "," + count + ")");
    }

    @Override
    public void actorRouted(ActorRef router, Object message, ActorRef sender, Object toldContext) {
        record("actorRouted(" + name(router) + "," + message + "," + toldContext + ")");
    }

    @Override
    public Object dispatcherCreated(MessageDispatcher dispatcher) {
        // Both records the call and returns a context; dispatcherStarted later records that
        // context, e.g. "dispatcher:my-dispatcher".
        record("dispatcherCreated(" + dispatcher.id() + ")");
        return "dispatcher:" + dispatcher.id();
    }

    @Override
    public void dispatcherStarted(MessageDispatcher dispatcher, Object context) {
        record("dispatcherStarted(" + dispatcher.id() + "," + context + ")");
    }

    @Override
    public void dispatcherExecute(MessageDispatcher dispatcher, Object context) {
        record("dispatcherExecute(" + dispatcher.id() + ")");
    }

    /**
     * Drops both the count and the context, so this record does not vary with load.
     */
    @Override
    public void dispatcherInhabitants(MessageDispatcher dispatcher, long inhabitants, Object context) {
        record("dispatcherInhabitants(" + dispatcher.id() + ")");
    }

    @Override
    public void mailboxScheduled(ActorRef actor) {
        record("mailboxScheduled(" + name(actor) + ")");
    }

    @Override
    public void mailboxRunStarted(ActorRef actor) {
        record("mailboxRunStarted(" + name(actor) + ")");
    }

    @Override
    public Object messageBuffered(Object message, ActorRef sender) {
        // Recorded by messageUnbuffered, e.g. messageUnbuffered(m,buffered:m).
        return "buffered:" + message;
    }

    @Override
    public void messageUnbuffered(Object message, ActorRef sender, Object context) {
        record("messageUnbuffered(" + message + "," + context + ")");
    }

    @Override
    public Object askStarted(ActorRef actor, Object message, Timeout timeout) {
        // The context ends up in exactly one of two records: askCompleted or askTimedOut.
        return "ask:" + message;
    }

    @Override
    public void askCompleted(ActorRef actor, Object message, Object reply, Object context) {
        record("askCompleted(" + name(actor) + "," + message + "," + reply + "," + context + ")");
    }

    @Override
    public void askTimedOut(ActorRef actor, Object message, Timeout timeout, Object context) {
        record("askTimedOut(" + name(actor) + "," + message + "," + context + ")");
    }

    /**
     * The scheduler instrumentation of the same application.
     */
    public static class Scheduler extends EmptyAkkaSchedulerInstrumentation {

        public static Scheduler create() {
            return new Scheduler();
        }

        @Override
        public Object scheduleOnceScheduled(FiniteDuration delay) {
            // Uses FiniteDuration's string form, e.g. "scheduled:100 milliseconds", which the
            // start, completion and cancellation records repeat.
            return "scheduled:" + delay;
        }

        @Override
        public void scheduleOnceStarted(Object context) {
            // Calls the outer class's static record, so scheduler events go into the same list as
            // the actor events.
            record("scheduleOnceStarted(" + context + ")");
        }

        @Override
        public void scheduleOnceCompleted(Object context) {
            record("scheduleOnceCompleted(" + context + ")");
        }

        @Override
        public void scheduleOnceCancelled(Object context) {
            record("scheduleOnceCancelled(" + context + ")");
        }
    }
}
