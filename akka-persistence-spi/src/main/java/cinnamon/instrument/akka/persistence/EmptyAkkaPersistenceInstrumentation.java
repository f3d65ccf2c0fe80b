/*
 * Gives every hook a do-nothing body, so a subclass overrides only the hooks it needs.
 * Context-producing hooks return EMPTY_CONTEXT, except persistEventWritten. isEnabled is not
 * overridden, so it stays true.
 */
package cinnamon.instrument.akka.persistence;

import akka.actor.ActorRef;

public abstract class EmptyAkkaPersistenceInstrumentation extends AkkaPersistenceInstrumentation {

    public void typedPersistentActorInitialized(final ActorRef actor) {}

    public Object beforeRequestRecoveryPermit(final ActorRef actor) {
        return EMPTY_CONTEXT;
    }

    public void afterRequestRecoveryPermit(final ActorRef actor, final Object context) {}

    public void recoveryStarted(final ActorRef actor) {}

    public void recoveryDone(final ActorRef actor) {}

    public void recoveryFailed(final ActorRef actor, final Throwable cause, final Object context) {}

    public void recoveryPermitterStatus(
            final ActorRef actor,
            final int maxPendingStats,
            final int pendingStats,
            final int availableReplays) {}

    public Object persistEventCalled(final ActorRef actor, final Object event, final Object context) {
        return EMPTY_CONTEXT;
    }

    /**
     * Returns its input, so a subclass that overrides only persistEventCalled still has its
     * context reach the later persist hooks.
     */
    public Object persistEventWritten(final ActorRef actor, final Object event, final Object context) {
        return context;
    }

    public void persistEventDone(final ActorRef actor, final Object event, final Object context) {}

    public void persistFailed(
            final ActorRef actor,
            final Throwable cause,
            final Object event,
            final long seqNumber,
            final Object context) {}

    public void persistRejected(
            final ActorRef actor,
            final Throwable cause,
            final Object event,
            final long seqNumber,
            final Object context) {}
}
