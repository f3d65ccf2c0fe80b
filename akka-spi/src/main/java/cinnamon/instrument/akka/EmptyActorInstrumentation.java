/*
 * Gives every ActorInstrumentation callback a body that does nothing, so a subclass overrides only
 * the events it records. Each callback that hands back a context returns the shared EMPTY_CONTEXT.
 * Ensemble.combined counts that value as no context, so a subclass that leaves these callbacks
 * alone adds no per-message array when it sits inside an Ensemble.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.Logging;

/**
 * Supplies a no-op for every callback, returning EMPTY_CONTEXT where a context is asked for, so
 * subclasses override only what they need; isEnabled stays true unless overridden.
 */
public abstract class EmptyActorInstrumentation extends ActorInstrumentation {

    @Override
    public void systemStarted(ActorSystem system) {
    }

    @Override
    public void systemShutdown(ActorSystem system) {
    }

    @Override
    public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) {
    }

    @Override
    public void actorStarted(ActorRef actor) {
    }

    @Override
    public void actorStopped(ActorRef actor) {
    }

    @Override
    public Object actorTold(ActorRef recipient, Object message, ActorRef sender) {
        // Ensemble.combined compares each member's result with EMPTY_CONTEXT by identity; when
        // every member returns it, the message carries EMPTY_CONTEXT instead of an array.
        return EMPTY_CONTEXT;
    }

    @Override
    public Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object toldContext) {
        // The toldContext is discarded here, so a subclass that returns a context from actorTold
        // must also override this method to read it back.
        return EMPTY_CONTEXT;
    }

    @Override
    public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
    }

    @Override
    public Object systemMessageSent(ActorRef recipient, SystemMessage message) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object systemMessageReceived(ActorRef actor, SystemMessage message, Object sentContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void systemMessageCompleted(ActorRef actor, SystemMessage message, Object context) {
    }

    @Override
    public void eventActorFailure(ActorRef actor, Throwable cause) {
    }

    @Override
    public void eventLogError(Logging.Error error) {
    }

    @Override
    public void eventLogWarning(Logging.Warning warning) {
    }

    @Override
    public void eventUnhandled(ActorRef recipient, Object message, ActorRef sender) {
    }

    @Override
    public void eventDeadLetter(ActorRef recipient, Object message, ActorRef sender) {
    }

    @Override
    public void actorMessageDropped(ActorRef recipient, Object message, ActorRef sender) {
    }

    @Override
    public void actorStashed(ActorRef actor, Object message, ActorRef sender) {
    }

    @Override
    public void actorUnstashed(ActorRef actor, int count) {
    }

    @Override
    public void actorStashCleared(ActorRef actor, int count) {
    }

    /**
     * The two actorStashCleared overloads are separate callbacks and both are no-ops, so
     * overriding one leaves the other silent.
     */
    @Override
    public void actorStashCleared(ActorRef actor) {
    }

    @Override
    public void actorRouted(ActorRef router, Object message, ActorRef sender, Object toldContext) {
    }

    @Override
    public Object dispatcherCreated(MessageDispatcher dispatcher) {
        // The dispatcher callbacks below take an Object context and ignore it, so a subclass that
        // returns its own context here must override those too to use it.
        return EMPTY_CONTEXT;
    }

    @Override
    public void dispatcherStarted(MessageDispatcher dispatcher, Object context) {
    }

    @Override
    public void dispatcherInhabitants(MessageDispatcher dispatcher, long inhabitants, Object context) {
    }

    @Override
    public void dispatcherExecute(MessageDispatcher dispatcher, Object context) {
    }

    @Override
    public void dispatcherShutdown(MessageDispatcher dispatcher, Object context) {
    }

    @Override
    public void mailboxScheduled(ActorRef actor) {
    }

    @Override
    public void mailboxRunStarted(ActorRef actor) {
    }

    @Override
    public void mailboxRunCompleted(ActorRef actor) {
    }

    @Override
    public void mailboxIdle(ActorRef actor) {
    }

    @Override
    public Object messageBuffered(Object message, ActorRef sender) {
        // messageUnbuffered ignores its context, so a subclass that returns one from
        // messageBuffered has to override both.
        return EMPTY_CONTEXT;
    }

    @Override
    public void messageUnbuffered(Object message, ActorRef sender, Object context) {
    }
}
