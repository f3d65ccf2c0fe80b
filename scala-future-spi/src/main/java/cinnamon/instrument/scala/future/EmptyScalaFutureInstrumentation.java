/*
 * Serves as a no-op base: hooks ignore the contexts passed in and keep no state, so subclasses
 * override only the hooks they need. enabled() stays true as inherited, so createFor keeps an
 * instance of a subclass such as the test's Enabled and its hooks are called, even though they
 * record nothing.
 */
package cinnamon.instrument.scala.future;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Implementation that records nothing: every hook returns EMPTY_CONTEXT.
 */
public class EmptyScalaFutureInstrumentation extends ScalaFutureInstrumentation {

    /**
     * Nothing is attached to the future here, so no metadata is kept for it.
     */
    @Override
    public void futureCreated(Future<?> future) {
    }

    @Override
    public Object futureCompleting(Future<?> future) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureCompletingWith(Future<?> future, Future<?> source, Object sourceContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureRunnableScheduled(Future<?> future, ExecutionContext executor) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureRunnableStarted(Future<?> future, ExecutionContext executor, Object scheduledContext) {
        return EMPTY_CONTEXT;
    }

    /**
     * Closes the runnable bracket; the started context, EMPTY_CONTEXT from futureRunnableStarted
     * above, is ignored.
     */
    @Override
    public void futureRunnableCompleted(Future<?> future, ExecutionContext executor, Object startedContext) {
    }

    @Override
    public Object futureCallbackAdded(Future<?> future, ExecutionContext executor) {
        return EMPTY_CONTEXT;
    }

    /**
     * Both the added and the completing context are dropped, so the callback chain carries only
     * EMPTY_CONTEXT onward.
     */
    @Override
    public Object futureCallbackScheduled(Future<?> future, ExecutionContext executor, Object addedContext, Object completingContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureCallbackStarted(Future<?> future, ExecutionContext executor, Object scheduledContext) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void futureCallbackCompleted(Future<?> future, ExecutionContext executor, Object startedContext) {
    }
}
