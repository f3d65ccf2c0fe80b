/*
 * Hooks CompletableFuture's completion, callback and async-task paths so that a
 * JavaFutureInstrumentation is told of each event and can pass a context object from one event to
 * the next. Each future looks up the instrumentation when it is initialized and caches an enabled
 * flag. When the flag is off, hooks report nothing and return EMPTY_CONTEXT, or true. Completion
 * entry points go through cnmCompleting, which records the completion context once with a
 * compare-and-swap on _cnmContext and lets only the winning caller proceed. Each uni, bi and or
 * step wraps its inner call between cnmCallbackStarted and cnmCallbackCompleted on the source
 * future, and the started context is passed to the completed call.
 */
package java.util.concurrent;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.java.future.JavaFutureInstrumentation;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import sun.misc.Unsafe;

public class CompletableFuture<T> {
    /**
     * The future's outcome; null means not yet completed. Every cnm step method tests a source's
     * result for null before doing anything else.
     */
    volatile Object result;
    /**
     * Cached once by cnmInitialize or cnmInitializeWithResult; every hook checks it first, so a
     * disabled future never calls the instrumentation after initialization.
     */
    private boolean cnmEnabled;
    private JavaFutureInstrumentation cnmInstrumentation;
    public Object cnmMetadata = null;
    /**
     * Context recorded when this future completes. It stays null until then, and NIL stands for
     * "completed with no context", so null can keep meaning "not yet set" for the compare-and-swap
     * in cnmCompleting.
     */
    private volatile Object _cnmContext;

    /**
     * Looks up the instrumentation and reports creation only when it exists and is enabled; a null
     * instrumentation just leaves the future disabled.
     */
    void cnmInitialize() {
        this.cnmInstrumentation = JavaFutureInstrumentation.get();
        this.cnmEnabled = cnmInstrumentation != null && cnmInstrumentation.enabled();
        if (cnmEnabled) cnmInstrumentation.futureCreated(this);
    }

    /**
     * Variant for a future that is created already completed: it reports creation and completion
     * together and stores the context directly instead of going through cnmCompleting.
     */
    void cnmInitializeWithResult() {
        this.cnmInstrumentation = JavaFutureInstrumentation.get();
        this.cnmEnabled = cnmInstrumentation != null && cnmInstrumentation.enabled();
        if (cnmEnabled) {
            cnmInstrumentation.futureCreated(this);
            final Object context = cnmInstrumentation.futureCompleting(this);
            // A null context is stored as NIL so the field is non-null; a later cnmCompleting swap
            // from null then fails, and the future cannot be completed twice.
            this._cnmContext = context == null ? NIL : context;
        }
    }

    /**
     * Set by cnmDisableContext; from then on cnmContext returns null for this future, even if a
     * context was recorded.
     */
    private volatile boolean _cnmContextDisabled = false;
    private static final Unsafe UNSAFE = null;
    /**
     * Field offset of _cnmContext, filled in by cnmStaticInitialize; that must run before any
     * enabled cnmCompleting call uses it.
     */
    private static long CNM_CONTEXT;

    /**
     * Resolves the offset of _cnmContext by reflection; a missing field or any other failure is
     * rethrown as an Error, so class setup fails loudly.
     */
    static void cnmStaticInitialize() {
        try {
            CNM_CONTEXT = UNSAFE.objectFieldOffset(CompletableFuture.class.getDeclaredField("_cnmContext"));
        }
        catch (Exception e) {
            throw new Error(e);
        }
    }

    static final class AltResult {
        Throwable ex;
    }

    /**
     * Sentinel stored in _cnmContext for a completion that carries no context; cnmContext maps it
     * back to null.
     */
    static final AltResult NIL = null;
    /**
     * Execution modes passed to the step methods; cnmCallbackStarted and cnmCallbackCompleted
     * treat any mode at or below SYNC, including NESTED, as a synchronous call.
     */
    static final int SYNC = 0;
    static final int ASYNC = 1;
    static final int NESTED = -1;

    /**
     * Returns true only to the caller whose swap installs the context. Example: two threads
     * complete the same future; both ask for a completing context, the first swaps null to its
     * context and gets true, the second sees a non-null field and gets false. When disabled it
     * always returns true.
     */
    boolean cnmCompleting() {
        if (cnmEnabled) {
            final Object context = cnmInstrumentation.futureCompleting(this);
            return UNSAFE.compareAndSwapObject(this, CNM_CONTEXT, null, context == null ? NIL : context);
        } else {
            return true;
        }
    }

    /**
     * True only for an AltResult that carries an exception; an AltResult with a null ex, as well
     * as any other object, gives false.
     */
    static boolean cnmExceptional(Object result) {
        return result instanceof AltResult && ((AltResult)result).ex != null;
    }

    /**
     * Gives null when nothing has been recorded yet, when the recorded value is NIL, or when
     * context has been disabled.
     */
    Object cnmContext() {
        final Object context = _cnmContext;
        return context != NIL && !_cnmContextDisabled ? context : null;
    }

    /**
     * With another future, asks the instrumentation to join both futures' completion contexts;
     * without one, or when disabled, returns this future's own context.
     */
    Object cnmCompletingContext(final CompletableFuture otherFuture) {
        if (cnmEnabled && otherFuture != null) {
            return cnmInstrumentation.futureJoin(this, otherFuture,
                    cnmContext(), otherFuture.cnmContext());
        } else {
            return cnmContext();
        }
    }

    // Public API

    public CompletableFuture<T> cnmDisableContext() {
        // Only sets the flag and returns this future, so the call can be chained; contexts
        // recorded earlier stay stored but cnmContext hides them.
        _cnmContextDisabled = true;
        return this;
    }

    // ========== Completion entry points ==========
    final boolean aroundInternalComplete(Object r) {
        // Each completion entry point first claims completion through cnmCompleting; if another
        // completion already recorded a context, it returns false without calling
        // OriginalMethod.callBoolean.
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteNull() {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteValue(T t) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteThrowable(Throwable x) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteThrowable(Throwable x, Object r) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    final boolean aroundCompleteRelay(Object r) {
        return cnmCompleting() ? OriginalMethod.callBoolean() : false;
    }

    // ========== Completion ==========
    static class Completion implements Runnable {
        public void run() {}
    }

    static class UniCompletion extends Completion {
        /**
         * Executor the task was created with; may be null for a task that runs on the completing
         * thread.
         */
        Executor executor;
        CompletableFuture src; // source for action
        /**
         * Copy of executor kept for the hooks; a null value makes cnmCallbackStarted report even a
         * synchronous call.
         */
        Executor cnmExecutor;
        /**
         * Context from cnmCallbackAdded on src, captured when the task is set up.
         */
        Object cnmCallbackContext;
        /**
         * Context captured by cnmExecute just before the task goes to its executor; read back in
         * ASYNC mode by cnmCallbackStarted. It is volatile because the task may then run on
         * another thread.
         */
        volatile Object cnmScheduledContext;

        /**
         * Needs executor and src set first: it copies the executor and records on the source
         * future that a callback was added.
         */
        void cnmInitialize() {
            cnmExecutor = executor;
            cnmCallbackContext = src.cnmCallbackAdded(this);
        }

        /**
         * Stores the scheduled context before calling execute, so the task already has it when it
         * runs; cnmCallbackScheduled picks snd or this as source for bi tasks.
         */
        static void cnmExecute(final Executor executor, final UniCompletion task) {
            task.cnmScheduledContext = task.src.cnmCallbackScheduled(task);
            executor.execute(task);
        }
    }

    static class BiCompletion extends UniCompletion {
        /**
         * Second source future for two-input tasks.
         */
        CompletableFuture snd; // other source for action
        /**
         * True for the four or-variants, where either source may trigger the task.
         */
        boolean cnmOrCompletion;
        Object cnmSecondCallbackContext;
        /**
         * Set by the or-step methods when the second source, snd, is the one that triggered the
         * task; it then selects snd's contexts.
         */
        volatile boolean cnmOrSecond;

        @Override
        void cnmInitialize() {
            // Only or-completions record a callback-added context on snd, since only they may be
            // fired by snd alone; and-completions need both sources and use src's context.
            cnmOrCompletion = this instanceof OrApply || this instanceof OrAccept || this instanceof OrRun || this instanceof OrRelay;
            cnmSecondCallbackContext = cnmOrCompletion ? snd.cnmCallbackAdded(this) : null;
            // Starts false; the or-step methods set it once they see that snd is the completed
            // source.
            cnmOrSecond = false;
        }
    }

    // ========== Callback methods ===========
    /**
     * Signals that a callback was added to this future and returns the resulting context.
     *
     * @param task the completion task that adds the callback
     * @return the context of the added callback
     */
    Object cnmCallbackAdded(final UniCompletion task) {
        // A null task reports a null executor; when disabled the instrumentation is not called and
        // EMPTY_CONTEXT is returned.
        return cnmEnabled ?
                cnmInstrumentation.futureCallbackAdded(this,
                        task != null ? task.cnmExecutor : null) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    /**
     * Returns the context captured when the callback was added, taking the second source's
     * context when an or-completion was triggered by its second source.
     *
     * @param task the completion task
     * @return the context of the added callback
     */
    Object cnmCallbackContext(final UniCompletion task) {
        // Or-tasks fired by snd use the context captured on snd, so later events follow the source
        // that actually triggered them.
        if (task instanceof BiCompletion) {
            final BiCompletion biTask = (BiCompletion) task;
            return biTask.cnmOrSecond ? biTask.cnmSecondCallbackContext : task.cnmCallbackContext;
        } else {
            // A null task, as in a direct synchronous call from uniComposeStage, has no stored
            // context, so a fresh callback-added context is asked for right here.
            return task != null ? task.cnmCallbackContext : cnmCallbackAdded(task);
        }
    }

    /**
     * Returns the context of the scheduled execution of a uni/bi completion task.
     *
     * @param task the scheduled execution task
     * @return the context of the scheduled execution of the completion task
     */
    Object cnmCallbackScheduled(final UniCompletion task) {
        // Example: an OrApply fired by snd reports on snd with no other future; a BiApply reports
        // on this future with snd as the other future, so both completion contexts are joined.
        CompletableFuture source = this;
        CompletableFuture otherFuture = null;
        if (task instanceof BiCompletion) {
            final BiCompletion biTask = (BiCompletion) task;
            if (biTask.cnmOrSecond) source = biTask.snd;
            if (!biTask.cnmOrCompletion) otherFuture = biTask.snd;
        }
        return source.cnmCallbackScheduled(task, otherFuture);
    }

    Object cnmCallbackScheduled(final UniCompletion task, final CompletableFuture otherFuture) {
        // The scheduled event combines the callback's added context with the completing context,
        // joined with the other future's context when one is given.
        return cnmEnabled ?
                cnmInstrumentation.futureCallbackScheduled(this,
                        task != null ? task.cnmExecutor : null,
                        cnmCallbackContext(task), cnmCompletingContext(otherFuture)) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    /**
     * Signals the callback started event and returns the resulting context. Returns null without
     * signaling when a task with an executor is invoked synchronously and not forced.
     *
     * @param task the scheduled execution task
     * @param mode the execution mode indicating whether the task executes asynchronously
     * @param isClaimed whether the event is signaled even for a synchronous call of a task with an executor
     * @return the context of the started callback
     */
    Object cnmCallbackStarted(final UniCompletion task, final int mode, final boolean isClaimed) {
        return cnmCallbackStarted(task, mode, isClaimed, null);
    }

    /**
     * Signals the callback started event and returns the resulting context. Returns null without
     * signaling when a task with an executor is invoked synchronously and not forced.
     *
     * @param task the scheduled execution task
     * @param mode the execution mode indicating whether the task executes asynchronously
     * @param isClaimed whether the event is signaled even for a synchronous call of a task with an executor
     * @param otherFuture the second future consumed by a BiCompletion task
     * @return the context of the started callback
     */
    Object cnmCallbackStarted(final UniCompletion task, final int mode, final boolean isClaimed, final CompletableFuture otherFuture) {
        if (cnmEnabled) {
            // Works out the executor here so the skip rule below and the instrumentation call see
            // the same value.
            final Executor executor = task != null ? task.cnmExecutor : null;
            // Example: a task with an executor that is called in SYNC mode with a normal result
            // gets null and nothing is reported; the same call with an exceptional source, or with
            // a null executor, is reported.
            if (mode <= SYNC && executor != null && !isClaimed) {
                return null;
            } else {
                // In ASYNC mode the task reuses the context stored by cnmExecute; in any other
                // mode, or with no task, a scheduled context is computed now.
                final Object context = task != null && mode == ASYNC
                        ? task.cnmScheduledContext : cnmCallbackScheduled(task, otherFuture);
                return cnmInstrumentation.futureCallbackStarted(this, executor, context);
            }
        } else {
            return JavaFutureInstrumentation.EMPTY_CONTEXT;
        }
    }

    /**
     * Signals the callback completed event under the same conditions as the started event.
     *
     * @param task the scheduled execution task
     * @param mode the execution mode indicating whether the task executes asynchronously
     * @param isClaimed whether the event is signaled even for a synchronous call of a task with an executor
     * @param callbackContext the context returned when the callback was started
     */
    void cnmCallbackCompleted(final UniCompletion task, final int mode, final boolean isClaimed, final Object callbackContext) {
        if (cnmEnabled) {
            final Executor executor = task != null ? task.cnmExecutor : null;
            // This condition is the opposite of the skip test in cnmCallbackStarted, so a
            // completed event is reported exactly when a started event was.
            if (mode > SYNC || executor == null || isClaimed) {
                cnmInstrumentation.futureCallbackCompleted(this, executor, callbackContext);
            }
        }
    }

    // ========== Instrumented UniApply methods ===========
    static final class UniApply extends UniCompletion {}

    /**
     * Direct entry with no task and SYNC mode, so the hooks treat it as an inline call.
     */
    final boolean uniApply(CompletableFuture p,
                           Function f, UniApply thiz){
        return cnmUniApply(p, f, thiz, null, SYNC);
    }

    /**
     * Returns false, reporting nothing, while the source is incomplete or f is null, and true if
     * this future already has a result. Otherwise the inner call is wrapped in started and
     * completed events on the source p.
     */
    final boolean cnmUniApply(CompletableFuture p, Function f, UniApply thiz, UniApply task, int mode) {
        Object r;
        if (p == null || (r = p.result) == null || f == null)
            return false;
        if (this.result != null)
            return true;

        // An exceptional source is claimed, so the events are reported even on a synchronous call
        // of a task that has an executor.
        final boolean isClaimed = cnmExceptional(r);
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed);
        final boolean completed = originalUniApply(p, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniApply(CompletableFuture p,
                           Function f, UniApply thiz) {
        return false;
    }

    // ========== Instrumented UniAccept methods ===========
    static final class UniAccept extends UniCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean uniAccept(CompletableFuture p,
                            Consumer f, UniAccept thiz) {
        return cnmUniAccept(p, f, thiz, null, SYNC);
    }

    /**
     * Same order as cnmUniApply: bail out on an incomplete source or null f, stop on an existing
     * result, then wrap the inner call in events on p.
     */
    final boolean cnmUniAccept(CompletableFuture p, Consumer f, UniAccept thiz, UniAccept task, int mode) {
        Object r;
        if (p == null || (r = p.result) == null || f == null)
            return false;
        if (this.result != null)
            return true;

        final boolean isClaimed = cnmExceptional(r);
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed);
        final boolean completed = originalUniAccept(p, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniAccept(CompletableFuture p, Consumer f, UniAccept thiz) {
        return false;
    }

    // ========== Instrumented UniRun methods ===========
    static final class UniRun extends UniCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean uniRun(CompletableFuture p,
                         Runnable f, UniRun thiz) {
        return cnmUniRun(p, f, thiz, null, SYNC);
    }

    /**
     * Same pattern as cnmUniApply; the Runnable ignores the source value, but an exceptional
     * source still makes the call claimed.
     */
    final boolean cnmUniRun(CompletableFuture p, Runnable f, UniRun thiz, UniRun task, int mode) {
        Object r;
        if (p == null || (r = p.result) == null || f == null)
            return false;
        if (this.result != null)
            return true;

        final boolean isClaimed = cnmExceptional(r);
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed);
        final boolean completed = originalUniRun(p, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniRun(CompletableFuture p, Runnable f, UniRun thiz) {
        return false;
    }

    // ========== Instrumented UniWhenComplete methods ===========
    static final class UniWhenComplete extends UniCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean uniWhenComplete(CompletableFuture p,
                                  BiConsumer f, UniWhenComplete thiz) {
        return cnmUniWhenComplete(p, f, thiz, null, SYNC);
    }

    final boolean cnmUniWhenComplete(CompletableFuture p, BiConsumer f, UniWhenComplete thiz, UniWhenComplete task, int mode) {
        Object r;
        if (p == null || (r = p.result) == null || f == null)
            return false;
        if (result != null)
            return true;

        // Never claimed: this step runs its action on both normal and exceptional results, so a
        // synchronous call of a task with an executor is not reported.
        final boolean isClaimed = false;
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed);
        final boolean completed = originalUniWhenComplete(p, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniWhenComplete(CompletableFuture p, BiConsumer f, UniWhenComplete thiz) {
        return false;
    }

    // ========== Instrumented UniHandle methods ===========
    static final class UniHandle extends UniCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean uniHandle(CompletableFuture p,
                            BiFunction f, UniHandle thiz) {
        return cnmUniHandle(p, f, thiz, null, SYNC);
    }

    final boolean cnmUniHandle(CompletableFuture p, BiFunction f, UniHandle thiz, UniHandle task, int mode) {
        Object r;
        if (p == null || (r = p.result) == null || f == null)
            return false;
        if (result != null)
            return true;

        // Never claimed, as for whenComplete, because handle consumes both outcomes.
        final boolean isClaimed = false;
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed);
        final boolean completed = originalUniHandle(p, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniHandle(CompletableFuture p, BiFunction f, UniHandle thiz) {
        return false;
    }

    // ========== Instrumented UniExceptionally methods ===========
    static final class UniExceptionally extends UniCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean uniExceptionally(CompletableFuture p,
                                   Function f, UniExceptionally thiz) {
        return cnmUniExceptionally(p, f, thiz, null, SYNC);
    }

    final boolean cnmUniExceptionally(CompletableFuture p, Function f, UniExceptionally thiz, UniExceptionally task, int mode) {
        Object r;
        if (p == null || (r = p.result) == null || f == null)
            return false;
        if (result != null)
            return true;

        // Never claimed; the exception handler is the step's action rather than a shortcut past
        // it.
        final boolean isClaimed = false;
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed);
        final boolean completed = originalUniExceptionally(p, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniExceptionally(CompletableFuture p, Function f, UniExceptionally thiz) {
        return false;
    }

    // ========== Instrumented UniRelay methods ===========
    static final class UniRelay<T> extends UniCompletion {
        UniRelay(CompletableFuture<T> dep, CompletableFuture<T> src) {}

        final CompletableFuture<T> tryFire(int mode) {
            return null;
        }
    }

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean uniRelay(CompletableFuture reff) {
        return cnmUniRelay(reff, null, SYNC);
    }

    /**
     * Copies the result of reff; there is no function to check, so only reff's state and this
     * future's result decide whether to proceed.
     */
    final boolean cnmUniRelay(CompletableFuture reff, UniRelay thiz, int mode) {
        Object r;
        if (reff == null || (r = reff.result) == null)
            return false;
        if (result != null)
            return true;

        // A relay is always claimed, so it is reported even when called synchronously for a task
        // that has an executor.
        final boolean isClaimed = true;
        final Object callbackContext = reff.cnmCallbackStarted(thiz, mode, isClaimed);
        final boolean completed = originalUniRelay(reff);
        reff.cnmCallbackCompleted(thiz, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniRelay(CompletableFuture reff) {
        return false;

    }

    // ========== Instrumented UniCompose methods ===========
    static final class UniCompose<T, V> extends UniCompletion {
        UniCompose(Executor executor, CompletableFuture<V> dep,
                   CompletableFuture<T> src,
                   Function<? super T, ? extends CompletionStage<V>> fn) {}

        final CompletableFuture<V> tryFire(int mode) {
            return null;
        }
    }

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean uniCompose(CompletableFuture reff,
                             Function f, UniCompose thiz) {
        return cnmUniCompose(reff, f, thiz, null, SYNC);
    }

    final boolean cnmUniCompose(CompletableFuture reff,
                             Function f, UniCompose thiz, UniCompose task, int mode) {
        Object r;
        if (reff == null || (r = reff.result) == null || f == null)
            return false;
        if (result != null)
            return true;

        // Claimed when the source is exceptional, as in cnmUniApply.
        final boolean isClaimed = cnmExceptional(r);
        final Object callbackContext = reff.cnmCallbackStarted(task, mode, isClaimed);
        final boolean completed = originalUniCompose(reff, f, thiz);
        reff.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalUniCompose(CompletableFuture reff,
                             Function f, UniCompose thiz) {
        return false;

    }

    /**
     * With an executor, or while this future is incomplete, builds a UniCompose task and fires it.
     * Otherwise it applies f inline between started and completed events on this future, and then
     * either relays the inner future's result or waits on it.
     */
    private <V> CompletableFuture<V> uniComposeStage(
            Executor executor, Function<? super T, ? extends CompletionStage<V>> f) {
        if (f == null) throw new NullPointerException();
        Object r; Throwable x; CompletableFuture<V> d;
        if (executor != null || (r = result) == null) {
            d = new CompletableFuture<V>();
            UniCompose<T,V> c = new UniCompose<T,V>(executor, d, this, f);
            push(c);
            c.tryFire(SYNC);
        } else {
            // No task, so the executor is null and the event is always reported when enabled.
            final Object context = cnmCallbackStarted(null, SYNC, false);
            try {
                // An exceptional source returns a future holding the encoded exception; the
                // finally block still reports completion.
                if (r instanceof AltResult) {
                    if ((x = ((AltResult)r).ex) != null)
                        return new CompletableFuture<V>(encodeThrowable(x, r));
                    // An AltResult without an exception stands for a null value, so it is turned
                    // back into null before the cast.
                    r = null;
                }
                @SuppressWarnings("unchecked") T t = (T) r;
                CompletableFuture<V> u;
                try {
                    u = f.apply(t).toCompletableFuture();
                    r = u.result;
                    if (r != null) {
                        // When the inner future is already done, its callback events bracket the
                        // creation of the relayed result future.
                        final Object uContext = u.cnmCallbackStarted(null, SYNC, false);
                        d = new CompletableFuture<V>(encodeRelay(r));
                        u.cnmCallbackCompleted(null, SYNC, false, uContext);
                    } else {
                        d = new CompletableFuture<V>();
                        // The inner future is still pending, so a relay task on it will later copy
                        // its result into d.
                        UniRelay<V> c = new UniRelay<V>(d, u);
                        u.push(c);
                        c.tryFire(SYNC);
                    }
                } catch (Throwable ex) {
                    // An exception from f, or from converting its stage, becomes an exceptionally
                    // completed future; completion is still reported by the finally block.
                    return new CompletableFuture<V>(encodeThrowable(ex));
                }
            } finally {
                // Runs on every path, including the early returns above, so each started event
                // gets a completed event.
                cnmCallbackCompleted(null, SYNC, false, context);
            }
        }
        return d;
    }

    // ========== Instrumented constructor methods ===========
    public CompletableFuture() {}

    private CompletableFuture(Object r) {}

    // ========== Instrumented encoding methods ===========
    static AltResult encodeThrowable(Throwable x) {
        return null;
    }

    static Object encodeThrowable(Throwable x, Object r) {
        return null;
    }

    static Object encodeRelay(Object r) {
        return null;
    }

    final void push(UniCompletion c) {

    }

    // ========== Instrumented BiApply methods ===========
    static final class BiApply extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean biApply(CompletableFuture p,
                          CompletableFuture q, BiFunction f, BiApply c) {
        return cnmBiApply(p, q, f, c, null, SYNC);
    }

    /**
     * Needs both sources complete. Events are reported on p with q as the other future, so the
     * scheduled context joins both completion contexts.
     */
    final boolean cnmBiApply(CompletableFuture p,
                           CompletableFuture q, BiFunction f, BiApply thiz, BiApply task, int mode) {
        Object r, s;
        if (p == null || (r = p.result) == null ||
            q == null || (s = q.result) == null || f == null)
            return false;
        if (result != null)
            return true;

        // Claimed if either input is exceptional.
        final boolean isClaimed = cnmExceptional(r) || cnmExceptional(s);
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed, q);
        final boolean completed = originalBiApply(p, q, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalBiApply(CompletableFuture p,
                          CompletableFuture q, BiFunction f, BiApply c) {
        return false;
    }

    // ========== Instrumented BiAccept methods ===========
    static final class BiAccept extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean biAccept(CompletableFuture p,
                           CompletableFuture q, BiConsumer f, BiAccept c) {
        return cnmBiAccept(p, q, f, c, null, SYNC);
    }

    /**
     * Same as cnmBiApply but with a consumer; needs both sources done, and events are reported on
     * p with q joined in.
     */
    final boolean cnmBiAccept(CompletableFuture p,
                           CompletableFuture q, BiConsumer f, BiAccept thiz, BiAccept task, int mode) {
        Object r, s;
        if (p == null || (r = p.result) == null ||
            q == null || (s = q.result) == null || f == null)
            return false;
        if (result != null)
            return true;

        // Claimed if either input is exceptional.
        final boolean isClaimed = cnmExceptional(r) || cnmExceptional(s);
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed, q);
        final boolean completed = originalBiAccept(p, q, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalBiAccept(CompletableFuture p,
                           CompletableFuture q, BiConsumer f, BiAccept c) {
        return false;
    }

    // ========== Instrumented BiRun methods ===========
    static final class BiRun extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean biRun(CompletableFuture p,
                        CompletableFuture q, Runnable f, BiRun c) {
        return cnmBiRun(p, q, f, c, null, SYNC);
    }

    /**
     * Same pattern as cnmBiApply; both results are only checked for completion and exceptions.
     */
    final boolean cnmBiRun(CompletableFuture p,
                           CompletableFuture q, Runnable f, BiRun thiz, BiRun task, int mode) {
        Object r, s;
        if (p == null || (r = p.result) == null ||
            q == null || (s = q.result) == null || f == null)
            return false;
        if (result != null)
            return true;

        // Claimed if either input is exceptional.
        final boolean isClaimed = cnmExceptional(r) || cnmExceptional(s);
        final Object callbackContext = p.cnmCallbackStarted(task, mode, isClaimed, q);
        final boolean completed = originalBiRun(p, q, f, thiz);
        p.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalBiRun(CompletableFuture p,
                        CompletableFuture q, Runnable f, BiRun c) {
        return false;
    }

    // ========== Instrumented BiRelay methods ===========
    static final class BiRelay extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean biRelay(CompletableFuture p, CompletableFuture q) {
        return cnmBiRelay(p, q, null, SYNC);
    }

    /**
     * Waits for both sources; there is no function to null-check.
     */
    final boolean cnmBiRelay(CompletableFuture p, CompletableFuture q, BiRelay thiz, int mode) {
        Object r, s;
        if (p == null || (r = p.result) == null || q == null || (s = q.result) == null)
            return false;
        if (result != null)
            return true;

        // Passes q so the scheduled context joins both sources' completion contexts.
        final boolean isClaimed = true; // relay is always treated as claimed
        final Object callbackContext = p.cnmCallbackStarted(thiz, mode, isClaimed, q);
        final boolean completed = originalBiRelay(p, q);
        p.cnmCallbackCompleted(thiz, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalBiRelay(CompletableFuture p, CompletableFuture q) {
        return false;
    }

    // ========== Instrumented OrApply methods ===========
    static final class OrApply extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean orApply(CompletableFuture p,
                          CompletableFuture q, Function f, OrApply c) {
        return cnmOrApply(p, q, f, c, null, SYNC);
    }

    /**
     * Uses whichever source has completed, preferring p when both have. Example: p pending and q
     * done gives fut = q, marks the task as fired by the second source, and calls the inner method
     * with q first.
     */
    final boolean cnmOrApply(CompletableFuture p,
                           CompletableFuture q, Function f, OrApply thiz, OrApply task, int mode) {
        Object r;
        if (p == null || q == null || f == null)
            return false;

        CompletableFuture fut = p;
        if ((r = p.result) == null) {
            if ((r = q.result) == null)
                return false;
            else
                fut = q;
        }
        if (result != null)
            return true;

        // The flag makes cnmCallbackContext and cnmCallbackScheduled use snd's contexts for this
        // task from now on.
        if (task != null && fut == q) {
            task.cnmOrSecond = true;
        }

        // If a synchronous trigger by q scheduled this task and p has since completed too, the
        // asynchronous run still reports on q, where the scheduled context was taken.
        if (mode == ASYNC && task != null && task.cnmOrSecond) {
            fut = q;
        }

        final boolean isClaimed = false;
        final Object callbackContext = fut.cnmCallbackStarted(task, mode, isClaimed);
        // Swapping the arguments puts the completed source first in the inner call.
        final boolean completed =
            (fut == q) ? originalOrApply(q, p, f, thiz) : originalOrApply(p, q, f, thiz);
        fut.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalOrApply(CompletableFuture p,
                          CompletableFuture q, Function f, OrApply c) {
        return false;
    }

    // ========== Instrumented OrAccept methods ===========
    static final class OrAccept extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean orAccept(CompletableFuture p,
                           CompletableFuture q, Consumer f, OrAccept c) {
        return cnmOrAccept(p, q, f, c, null, SYNC);
    }

    /**
     * Same source choice as cnmOrApply: p if done, otherwise q, and nothing happens if neither is
     * done.
     */
    final boolean cnmOrAccept(CompletableFuture p,
                           CompletableFuture q, Consumer f, OrAccept thiz, OrAccept task, int mode) {
        Object r;
        if (p == null || q == null || f == null)
            return false;

        CompletableFuture fut = p;
        if ((r = p.result) == null) {
            if ((r = q.result) == null)
                return false;
            else
                fut = q;
        }
        if (result != null)
            return true;

        if (task != null && fut == q) {
            task.cnmOrSecond = true;
        }

        // Keeps the asynchronous run on q when q triggered scheduling, even if p is now complete.
        if (mode == ASYNC && task != null && task.cnmOrSecond) {
            fut = q;
        }

        final boolean isClaimed = false;
        final Object callbackContext = fut.cnmCallbackStarted(task, mode, isClaimed);
        // The completed source is passed first.
        final boolean completed =
            (fut == q) ? originalOrAccept(q, p, f, thiz) : originalOrAccept(p, q, f, thiz);
        fut.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalOrAccept(CompletableFuture p,
                          CompletableFuture q, Consumer f, OrAccept c) {
        return false;
    }

    // ========== Instrumented OrRun methods ===========
    static final class OrRun extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean orRun(CompletableFuture p,
                          CompletableFuture q, Runnable f, OrRun c) {
        return cnmOrRun(p, q, f, c, null, SYNC);
    }

    /**
     * Same source choice and flag handling as cnmOrApply, with a Runnable action.
     */
    final boolean cnmOrRun(CompletableFuture p,
                           CompletableFuture q, Runnable f, OrRun thiz, OrRun task, int mode) {
        Object r;
        if (p == null || q == null || f == null)
            return false;

        CompletableFuture fut = p;
        if ((r = p.result) == null) {
            if ((r = q.result) == null)
                return false;
            else
                fut = q;
        }
        if (result != null)
            return true;

        if (task != null && fut == q) {
            task.cnmOrSecond = true;
        }

        // In ASYNC mode, stays on q when q triggered scheduling.
        if (mode == ASYNC && task != null && task.cnmOrSecond) {
            fut = q;
        }

        final boolean isClaimed = false;
        final Object callbackContext = fut.cnmCallbackStarted(task, mode, isClaimed);
        // The completed source is passed first.
        final boolean completed =
            (fut == q) ? originalOrRun(q, p, f, thiz) : originalOrRun(p, q, f, thiz);
        fut.cnmCallbackCompleted(task, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalOrRun(CompletableFuture p,
                          CompletableFuture q, Runnable f, OrRun c) {
        return false;
    }

    // ========== Instrumented OrRelay methods ===========
    static final class OrRelay extends BiCompletion {}

    /**
     * Direct entry with no task and SYNC mode.
     */
    final boolean orRelay(CompletableFuture p, CompletableFuture q) {
        return cnmOrRelay(p, q, null, SYNC);
    }

    /**
     * Picks the first completed source like the other or-steps, but has no ASYNC override; the
     * relay is reported on that source.
     */
    final boolean cnmOrRelay(CompletableFuture p, CompletableFuture q, OrRelay thiz, int mode) {
        Object r;
        if (p == null || q == null)
            return false;

        CompletableFuture fut = p;
        if ((r = p.result) == null) {
            if ((r = q.result) == null)
                return false;
            else
                fut = q;
        }
        if (this.result != null)
            return true;

        if (thiz != null && fut == q) {
            thiz.cnmOrSecond = true;
        }

        // Claimed, so even a synchronous call of a task with an executor is reported.
        final boolean isClaimed = true; // relay is always treated as claimed
        final Object callbackContext = fut.cnmCallbackStarted(thiz, mode, isClaimed);
        // The completed source is passed first.
        final boolean completed =
            (fut == q) ? originalOrRelay(q, p) : originalOrRelay(p, q);
        fut.cnmCallbackCompleted(thiz, mode, isClaimed, callbackContext);
        return completed;
    }

    final boolean originalOrRelay(CompletableFuture p, CompletableFuture q) {
        return false;
    }

    // ========== Instrumented asynchronous runnable methods ===========
    Object cnmRunnableScheduled(final Executor executor) {
        // The three runnable hooks report scheduling, start and completion of a supply or run task
        // on the future it completes; when disabled they return EMPTY_CONTEXT or do nothing.
        return cnmEnabled ?
                cnmInstrumentation.futureRunnableScheduled(this, executor) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    Object cnmRunnableStarted(final Executor executor, final Object context) {
        return cnmEnabled ?
                cnmInstrumentation.futureRunnableStarted(this, executor, context) : JavaFutureInstrumentation.EMPTY_CONTEXT;
    }

    void cnmRunnableCompleted(final Executor executor, final Object context) {
        if (cnmEnabled) cnmInstrumentation.futureRunnableCompleted(this, executor, context);
    }

    /**
     * Runs a supplier-style task for dep. cnmExecute records the executor and scheduled context
     * before handing the task over, and aroundRun reports start and completion around the call.
     */
    static final class AsyncSupply implements Runnable {
        CompletableFuture dep;
        Executor cnmExecutor = null;
        Object cnmScheduledContext = null;

        /**
         * The fields are set before execute, so the task sees them when it runs on the executor's
         * thread.
         */
        static void cnmExecute(final Executor executor, final AsyncSupply task) {
            task.cnmExecutor = executor;
            task.cnmScheduledContext =
                    task.dep.cnmRunnableScheduled(task.cnmExecutor);
            executor.execute(task);
        }

        /**
         * The finally block reports completion even when the call throws, so each started event is
         * paired with a completed one.
         */
        public void aroundRun() {
            final CompletableFuture dep = this.dep;
            final Object context = dep.cnmRunnableStarted(cnmExecutor, cnmScheduledContext);
            try {
                OriginalMethod.callVoid();
            }
            finally {
                dep.cnmRunnableCompleted(cnmExecutor, context);
            }
        }

        public void run() {
        }

    }

    /**
     * Same scheduling and run-wrapping scheme as AsyncSupply, used for tasks that complete dep
     * without a value.
     */
    static final class AsyncRun implements Runnable {
        CompletableFuture dep;
        Executor cnmExecutor = null;
        Object cnmScheduledContext = null;

        /**
         * Records executor and scheduled context before execute, as AsyncSupply does.
         */
        static void cnmExecute(final Executor executor, final AsyncRun task) {
            task.cnmExecutor = executor;
            task.cnmScheduledContext =
                    task.dep.cnmRunnableScheduled(task.cnmExecutor);
            executor.execute(task);
        }

        /**
         * Completion is reported in finally, so a throwing task still ends its started event.
         */
        public void aroundRun() {
            final CompletableFuture dep = this.dep;
            final Object context = dep.cnmRunnableStarted(cnmExecutor, cnmScheduledContext);
            try {
                OriginalMethod.callVoid();
            }
            finally {
                dep.cnmRunnableCompleted(cnmExecutor, context);
            }
        }

        public void run() {
        }
    }

}
