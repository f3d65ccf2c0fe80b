package cinnamon.instrument.akka.scheduler;

import scala.concurrent.duration.FiniteDuration;

/**
 * Supplies a no-op for every callback, so subclasses override only what they need; isEnabled
 * stays true unless overridden.
 */
public abstract class EmptyAkkaSchedulerInstrumentation extends AkkaSchedulerInstrumentation {

    @Override
    public Object scheduleOnceScheduled(FiniteDuration delay) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void scheduleOnceStarted(Object context) {
    }

    @Override
    public void scheduleOnceCompleted(Object context) {
    }

    @Override
    public void scheduleOnceCancelled(Object context) {
    }
}
