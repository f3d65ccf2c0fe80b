/*
 * Supplies a do-nothing handler for every future event: the void events ignore their arguments,
 * and each event that returns a context returns EMPTY_CONTEXT. Callers that pass that context into
 * later events therefore get EMPTY_CONTEXT back every time. Subclasses can extend it and override
 * only the events they need.
 */
package cinnamon.instrument.java.future;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class EmptyJavaFutureInstrumentation extends JavaFutureInstrumentation {

    @Override
    public void futureCreated(CompletableFuture<?> future) {
    }

    @Override
    public Object futureCompleting(CompletableFuture<?> future) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureJoin(CompletableFuture<?> future, CompletableFuture<?> source, Object hook, Object sourceHook) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureRunnableScheduled(CompletableFuture<?> future, Executor executor) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureRunnableStarted(CompletableFuture<?> future, Executor executor, Object hook) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void futureRunnableCompleted(CompletableFuture<?> future, Executor executor, Object hook) {
    }

    @Override
    public Object futureCallbackAdded(CompletableFuture<?> future, Executor executor) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureCallbackStarted(CompletableFuture<?> future, Executor executor, Object hook) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object futureCallbackScheduled(CompletableFuture<?> future, Executor executor, Object originalHook, Object completionContext) {
        // Both incoming hooks are ignored, so nothing from the original callback or from the
        // completion reaches the returned context.
        return EMPTY_CONTEXT;
    }

    @Override
    public void futureCallbackCompleted(CompletableFuture<?> future, Executor executor, Object hook) {
    }

}
