package cinnamon.instrument.java.future;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public abstract class JavaFutureInstrumentation {

    /**
     * Null, so "no context" and a missing context are the same value; callers test it with ==.
     */
    public static final Object EMPTY_CONTEXT = null;
    /**
     * Volatile so get() needs no lock while set() and remove() synchronize.
     */
    private static volatile JavaFutureInstrumentation global = null;

    public static JavaFutureInstrumentation get() {
        return global;
    }

    /**
     * Sets the instance only once: a call made while one is already installed is ignored until
     * remove() clears it.
     */
    public static synchronized void set(JavaFutureInstrumentation instrumentation) {
        if (global == null) {
            global = instrumentation;
        }
    }

    public static synchronized void remove() {
        global = null;
    }

    /**
     * Throws where access() would return null; use exists() or access() when absence is
     * acceptable.
     */
    public static <T> T get(Class<T> cls) {
        T instrumentation = access(cls);
        if (instrumentation == null) {
            throw new IllegalArgumentException(
                    "Trying to access non-existent instrumentation [" + cls.getSimpleName() + "]");
        } else {
            return instrumentation;
        }
    }

    public static <T> T access(Class<T> cls) {
        JavaFutureInstrumentation instrumentation = get();
        if (instrumentation != null) {
            return instrumentation.accessByClass(cls);
        }
        return null;
    }

    public static <T> boolean exists(Class<T> cls) {
        return access(cls) != null;
    }

    public static boolean isEnabled() {
        JavaFutureInstrumentation instrumentation = get();
        // False both with no global instance and with one whose enabled() returns false, such as
        // NoJavaFutureInstrumentation.
        return instrumentation != null && instrumentation.enabled();
    }

    public <T> T accessByClass(Class<T> cls) {
        // Default matching covers this instance only; ensembles override it to search what they
        // wrap.
        return cls.isInstance(this) ? (T) this : null;
    }

    public boolean enabled() {
        return true;
    }

    public List<String> dependencies() {
        return Collections.emptyList();
    }

    public static <T> CompletableFuture<T> disableContext(CompletableFuture<T> future) {
        // Delegates to cnmDisableContext on the future and returns what it returns.
        return future.cnmDisableContext();
    }

    public static final class DisabledException extends Exception {

        public DisabledException(String message) {
            super(message);
        }
    }

    // A new future has been created.
    public abstract void futureCreated(CompletableFuture<?> future);

    // A future is being completed and a new context-carrier instance must be created for it.
    // The context-carrier instance is returned for it to be attached to the thread-context.
    public abstract Object futureCompleting(CompletableFuture<?> future);

    // A future join operation has been performed. The operation returns a new context-carrier instance that needs
    // to be attached to the thread-context. The hook is the existing thread-context object and the sourceHook is
    // the context-carrier object of the other future that took part in the join.
    public abstract Object futureJoin(CompletableFuture<?> future, CompletableFuture<?> source, Object hook, Object sourceHook);

    // A runnable/consumer has been scheduled to be submitted for processing by the executor. The returned state
    // object is provided again when the runnable/consumer associated with the future starts its execution.
    public abstract Object futureRunnableScheduled(CompletableFuture<?> future, Executor executor);

    // The runnable/consumer tied to the future has started its execution and the state object is provided,
    // as returned in the futureRunnableScheduled method.
    // The returned context-carrier object is attached to the thread-context.
    public abstract Object futureRunnableStarted(CompletableFuture<?> future, Executor executor, Object originalHook);

    // The runnable/consumer tied to the future has completed the execution.
    public abstract void futureRunnableCompleted(CompletableFuture<?> future, Executor executor, Object originalHook);

    // A callback - runnable/consumer - is added to a future instance.
    // Returns the state object that will be used to set up the future callback.
    public abstract Object futureCallbackAdded(CompletableFuture<?> future, Executor executor);

    // A runnable/consumer associated with a future has been scheduled for execution and the set up state
    // object is provided as the scheduledHook parameter.
    public abstract Object futureCallbackScheduled(CompletableFuture<?> future, Executor executor, Object originalHook, Object scheduledHook);

    // The callback is about to be executed inside an executor. The returned object is attached to the thread
    // running the executor.
    public abstract Object futureCallbackStarted(CompletableFuture<?> future, Executor executor, Object scheduledHooks);

    // The callback was completed within the context of an executor.
    public abstract void futureCallbackCompleted(CompletableFuture<?> future, Executor executor, Object scheduledHooks);
}
