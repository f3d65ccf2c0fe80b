/*
 * Wraps the completion paths of CompletableFuture with calls into a JavaFutureInstrumentation, so
 * that future creation, completion, callback registration, scheduling, and the start and end of
 * each callback are reported with an opaque context object. Each around method runs a start hook,
 * runs the wrapped body through OriginalMethod, then runs the matching end hook. A callback's
 * context is produced by cnmCallbackAdded when the completion is pushed, passed through
 * cnmCallbackScheduledWith when it is handed to an executor, and consumed by cnmCallbackStarted
 * and cnmCallbackCompleted around its run. cnmStaticInitialize must run before any completion
 * because cnmCompleting writes through the CNM_CONTEXT handle.
 */
package java.util.concurrent;

import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.java.future.JavaFutureInstrumentation;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

@SuppressWarnings({"unused", "UnusedDeclaration", "unchecked"})
public class CompletableFuture<T> {
	// Null while the future is incomplete; every readiness check below treats any non-null value
	// as completed.
	volatile Object result;

	// Cached once by the initializers; every hook checks it before touching cnmInstrumentation,
	// and it stays false, so hooks take their disabled branch, if no initializer ran.
	private boolean cnmEnabled;
	// Null when JavaFutureInstrumentation.get() returned null, in which case cnmEnabled is false
	// and the field is never dereferenced.
	private JavaFutureInstrumentation cnmInstrumentation;

	public Object cnmMetadata = null;
	// context stored when the future starts completing; NIL marks a completion without context
	private volatile Object _cnmContext;

	// Looks up the instrumentation, records whether it is enabled, and reports the new future only
	// when it is.
	void cnmInitialize() {
		cnmInstrumentation = JavaFutureInstrumentation.get();
		cnmEnabled = cnmInstrumentation != null ? cnmInstrumentation.enabled() : false;
		if (cnmEnabled) {
			cnmInstrumentation.futureCreated(this);
		}
	}

	// Same as cnmInitialize, but also asks for the completing context straight away and writes it
	// with a plain volatile store rather than the compare-and-set in cnmCompleting.
	void cnmInitializeWithResult() {
		cnmInstrumentation = JavaFutureInstrumentation.get();
		cnmEnabled = cnmInstrumentation != null ? cnmInstrumentation.enabled() : false;
		if (cnmEnabled) {
			cnmInstrumentation.futureCreated(this);

			var cnmContext = cnmInstrumentation.futureCompleting(this);
			this._cnmContext = cnmContext == null ? NIL : cnmContext;
		}
	}

	// When set, cnmContext reports no context even though _cnmContext may hold one; the stored
	// value itself is left untouched.
	private volatile boolean _cnmContextDisabled = false;

	// Handle onto _cnmContext used for the atomic store in cnmCompleting; it stays null until
	// cnmStaticInitialize runs, and a null handle would make cnmCompleting throw a
	// NullPointerException.
	private static VarHandle CNM_CONTEXT;

	// Resolves the handle with this class's own lookup; a reflective failure is rethrown as
	// ExceptionInInitializerError, so a missing field surfaces during class setup rather than at
	// first completion.
	static void cnmStaticInitialize() {
		try {
			CNM_CONTEXT = MethodHandles.lookup().findVarHandle(CompletableFuture.class, "_cnmContext", Object.class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static final class AltResult {
		Throwable ex;
	}

	static final AltResult NIL = null;

	// Execution modes passed to the hooks: cnmCallbackStarted tests m <= SYNC to cover both SYNC
	// and NESTED, and tests m != ASYNC to decide whether a stored scheduled context may be reused.
	static final int SYNC = 0;
	static final int ASYNC = 1;
	static final int NESTED = -1;

	// An AltResult whose ex is null is treated as a normal result; uniComposeStage decodes such a
	// result as a null value.
	static boolean cnmExceptional(Object r) {
		return r instanceof AltResult && ((AltResult) r).ex != null;
	}

	// Asks the instrumentation for a completing context and stores it only if the slot is still
	// null, returning the compare-and-set outcome; the around-complete methods use this outcome to
	// decide whether to run the original body. When disabled it returns true without storing
	// anything.
	boolean cnmCompleting() {
		if (cnmEnabled) {
			var cnmContext = cnmInstrumentation.futureCompleting(this);
			return CNM_CONTEXT.compareAndSet(this, null, cnmContext == null ? NIL : cnmContext);
		}
		return true;
	}

	// Reads the volatile field once, so the NIL comparison and the returned value come from the
	// same read.
	Object cnmContext() {
		var cnmContext = this._cnmContext;

		if (cnmContext == NIL || _cnmContextDisabled) {
			return null;
		} else {
			return cnmContext;
		}
	}

	// With a second source to join, both futures' contexts go to futureJoin and its result is
	// used; otherwise, or when disabled, this future's own context is returned.
	Object cnmCompletingContext(CompletableFuture joining) {
		return cnmEnabled && joining != null ? cnmInstrumentation.futureJoin(this, joining, cnmContext(), joining.cnmContext()) : cnmContext();
	}

	// Returns this so the call can be chained; the flag affects only later calls to cnmContext.
	public CompletableFuture<T> cnmDisableContext() {
		_cnmContextDisabled = true;
		return this;
	}
	/**
	 * Calls the original method only if this call marks the future as completing.
	 *
	 * @return the result of the original method, or false if it was not called.
	 */
	final boolean aroundInternalComplete(Object v) {
		return cnmCompleting() ? OriginalMethod.callBoolean() : false;
	}

	// Each complete variant below uses the same guard as aroundInternalComplete: if cnmCompleting
	// returns false, the original body is skipped and false is returned without changing result.
	final boolean aroundCompleteNull() {
		return cnmCompleting() ? OriginalMethod.callBoolean() : false;
	}

	final boolean aroundCompleteValue(T v) {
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

	// The three volatile fields carry instrumentation state from the thread that pushes or
	// schedules a completion to the thread that finally runs it.
	static class Completion implements Runnable {

		/**
		 * Set in aroundTryPushStack or cnmExecuteNow; the With helpers read it, so a completion
		 * that has not passed through either reports a null executor.
		 */
		volatile Executor cnmExecutor;

		/**
		 * Context passed by {@link JavaFutureInstrumentation#futureCallbackAdded(CompletableFuture, Executor)}.
		 */
		volatile Object cnmCallbackContext;

		/**
		 * Context passed by {@link JavaFutureInstrumentation#futureCallbackScheduled(CompletableFuture, Executor, Object, Object)}.
		 */
		volatile Object cnmScheduledContext;

		@Override
		public void run() {
		}
	}

	// Registers the callback with the source future before the original push runs, so that a
	// completion that fires right after being pushed already carries its callback context.
	final boolean aroundTryPushStack(Completion c) {
		// BiCompletion and its subclasses extend UniCompletion, so they also take this branch and
		// register on their first source here.
		if (c instanceof UniCompletion) {
			UniCompletion uniCompletion = (UniCompletion) c;
			uniCompletion.cnmExecutor = uniCompletion.executor;
			// the callback is registered on the source when the completion is pushed
			uniCompletion.cnmCallbackContext = uniCompletion.src.cnmCallbackAdded(uniCompletion.executor);
		} else if (c instanceof CoCompletion) {
			CoCompletion coCompletion = (CoCompletion) c;
			// A joining BiCompletion does not register on snd here; its second source enters the
			// reports only through futureJoin when the callback is scheduled or started.
			if (!coCompletion.base.cnmJoining) {
				// only non-joining completions register a callback on the second source
				coCompletion.base.cnmSecondCallbackContext = coCompletion.base.snd.cnmCallbackAdded(coCompletion.base.executor);
			}
		} else if (c instanceof AnyOf) {
			AnyOf anyOfCompletion = (AnyOf) c;
			// registered without an executor
			anyOfCompletion.cnmCallbackContext = anyOfCompletion.src.cnmCallbackAdded(null);
		}
		return OriginalMethod.callBoolean();
	}

	/* ------------- One-input Completions -------------- */

	/**
	 * Completion with a source, dependent, and executor, so adaptable
	 * to the particular UniCompletion subclasses. These fields are
	 * declared here to minimize replication in the subclasses.
	 */
	static class UniCompletion extends Completion {
		Executor executor;                 // executor to use (null if none)
		CompletableFuture dep;             // the dependent to complete
		CompletableFuture src;             // source for action

		/**
		 * Stores the scheduled context of the completion and hands it to the executor.
		 */
		static void cnmExecute(Executor e, UniCompletion c) {
			// Relies on cnmExecutor and cnmCallbackContext having been set when the completion was
			// pushed; the scheduled context is stored before execute so the running thread can
			// read it in ASYNC mode.
			c.cnmScheduledContext = c.src.cnmCallbackScheduledWith(c);
			e.execute(c);
		}

		/**
		 * Stores the executor, callback and scheduled context of the completion and hands it to the executor.
		 */
		static void cnmExecuteNow(Executor e, UniCompletion c) {
			// unlike UniCompletion.cnmExecute, the executor and callback context are set here as well.
			c.cnmExecutor = e;
			// Needed when the completion was never pushed, for example when uniComposeStage finds
			// the source already complete with an executor; without it the scheduled and started
			// reports would carry a null callback context.
			c.cnmCallbackContext = c.src.cnmCallbackAdded(e);
			c.cnmScheduledContext = c.src.cnmCallbackScheduledWith(c);
			e.execute(c);
		}
	}

	/* ------------- Two-input Completions -------------- */

	/**
	 * A Completion with two sources
	 */
	static class BiCompletion extends UniCompletion {
		CompletableFuture snd; // second source for action

		/**
		 * True only for the And-style kinds that wait for both sources; it decides whether snd is
		 * passed as the joining future and whether a second callback is registered.
		 */
		boolean cnmJoining;
		void cnmInitialize() {
			// The instanceof checks run against the runtime class, so this must be called on a
			// fully constructed BiApply, BiAccept, BiRun or BiRelay to take effect.
			cnmJoining = this instanceof BiApply || this instanceof BiAccept || this instanceof BiRun || this instanceof BiRelay;
		}

		/**
		 * Callback context registered on snd by a non-joining completion through its CoCompletion;
		 * cnmOrSwitch moves it into cnmCallbackContext when snd wins.
		 */
		volatile Object cnmSecondCallbackContext;

		/**
		 * Swaps the two sources together with their callback contexts.
		 */
		void cnmOrSwitch() {
			// After the swap, src is the source that completed first, so that callback-context
			// reads taken from src match the source being reported on.
			CompletableFuture<?> tmp = src;
			this.src = snd;
			snd = tmp;

			// swap also context
			Object tmpContext = this.cnmCallbackContext;
			this.cnmCallbackContext = this.cnmSecondCallbackContext;
			this.cnmSecondCallbackContext = tmpContext;
		}
	}

	/**
	 * Completion that refers to a two-source completion.
	 */
	static final class CoCompletion extends Completion {
		/**
		 * The two-source completion this helper stands for; aroundTryPushStack reads its
		 * cnmJoining, snd and executor.
		 */
		BiCompletion base;
	}

	// Returns EMPTY_CONTEXT when disabled, so callers can pass the result on without null checks.
	Object cnmCallbackAdded(Executor e) {
		return cnmEnabled ? cnmInstrumentation.futureCallbackAdded(this, e) : JavaFutureInstrumentation.EMPTY_CONTEXT;
	}

	// Reuses the context recorded at push time when a completion is known; with no completion, a
	// fresh callback is registered on the spot using executor e.
	Object cnmCallbackContext(Completion c, Executor e) {
		return c != null ? c.cnmCallbackContext : cnmCallbackAdded(e);
	}

	// Combines the callback context with this future's completing context, joined with the joining
	// future's context when one is given.
	Object cnmCallbackScheduled(Completion c, Executor e, CompletableFuture joining) {
		return cnmEnabled ? cnmInstrumentation.futureCallbackScheduled(this, e, cnmCallbackContext(c, e), cnmCompletingContext(joining)) : JavaFutureInstrumentation.EMPTY_CONTEXT;
	}

	Object cnmCallbackScheduledWith(Completion c) {
		// For example, a BiApply waiting on futures A and B yields B as joining, while an OrApply
		// or a UniApply yields null.
		CompletableFuture joining = c instanceof BiCompletion ? (((BiCompletion) c).cnmJoining ? ((BiCompletion) c).snd : null) : null;
		return cnmCallbackScheduled(c, c != null ? c.cnmExecutor : null, joining);
	}

	// Returns the context that must be handed to cnmCallbackCompleted; null means the pair is
	// skipped. For example, m = NESTED (-1), a non-null executor and a normal result give null,
	// while the same call with an exceptional result is reported.
	Object cnmCallbackStarted(Completion c, Executor e, int m, boolean exceptional, CompletableFuture joining) {
		if (cnmEnabled) {
			// Modes SYNC (0) and NESTED (-1) satisfy m <= SYNC. For example, mode SYNC with an
			// executor and a normal result skips reporting, because the work runs later on that
			// executor where it is reported with mode ASYNC.
			if (m <= SYNC && e != null && !exceptional) {
				// no context for a synchronous or nested call of a completion
				// that has an executor, unless the result is exceptional
				return null;
			}
			// In ASYNC mode with a completion, the context stored by cnmExecute is reused; any
			// other mode, or a missing completion, computes the scheduled context now.
			Object scheduledContext = c == null || m != ASYNC ? cnmCallbackScheduled(c, e, joining) : c.cnmScheduledContext;
			return cnmInstrumentation.futureCallbackStarted(this, e, scheduledContext);
		} else {
			return JavaFutureInstrumentation.EMPTY_CONTEXT;
		}
	}

	Object cnmCallbackStartedWith(Completion c, int m, boolean e) {
		return cnmCallbackStarted(c, c != null ? c.cnmExecutor : null, m, e, null);
	}

	Object cnmCallbackStartedWithJoin(Completion c, int m, boolean e, CompletableFuture joining) {
		return cnmCallbackStarted(c, c != null ? c.cnmExecutor : null, m, e, joining);
	}

	// Passes exceptional as true so the skip rule never applies: a direct call with an executor is
	// still reported in SYNC mode.
	Object cnmCallbackStartedNow(Executor e) {
		return cnmCallbackStarted(null, e, SYNC, true, null);
	}

	// A relay has neither a completion nor an executor, and exceptional is forced to true, so it
	// is always reported when enabled.
	Object cnmRelayStarted() {
		return cnmCallbackStarted(null, null, SYNC, true, null);
	}

	// Applies the same skip test as cnmCallbackStarted, so that each skipped start has no matching
	// completed report and every reported start gets one.
	void cnmCallbackCompleted(Completion c, Executor e, int m, boolean exceptional, Object cnmContext) {
		if (cnmEnabled) {
			if (m <= SYNC && e != null && !exceptional) {
				// no context for a synchronous or nested call of a completion
				// that has an executor, unless the result is exceptional
				return;
			}
			cnmInstrumentation.futureCallbackCompleted(this, e, cnmContext);
		}
	}

	void cnmCallbackCompletedWith(Completion c, int m, boolean e, Object cnmContext) {
		cnmCallbackCompleted(c, c != null ? c.cnmExecutor : null, m, e, cnmContext);
	}

	void cnmCallbackCompletedNow(Executor e, Object cnmContext) {
		cnmCallbackCompleted(null, e, SYNC, true, cnmContext);
	}

	void cnmRelayCompleted(Object cnmContext) {
		cnmCallbackCompleted(null, null, SYNC, true, cnmContext);
	}

	/* ------------- One-input Completions -------------- */

	/**
	 * A Completion with a source & action.
	 */
	static final class UniApply<T, V> extends UniCompletion {
		Function<? super T, ? extends V> fn;

		/**
		 * The null checks mirror the readiness tests of tryFire: when the completion cannot fire
		 * yet, null is returned without reporting and without running the original body.
		 */
		final CompletableFuture<V> aroundTryFire(int mode) {
			CompletableFuture<V> d;
			CompletableFuture<T> a;
			Object r;
			if ((d = this.dep) == null || fn == null || (a = this.src) == null || (r = a.result) == null)
				return null;
			// Reporting happens only when the dependent is still incomplete; if another thread
			// already completed it, the original runs unreported.
			if (d.result == null) {
				boolean e = cnmExceptional(r);
				// Start and end are both reported on the source a, with the context returned by
				// the start passed to the end.
				Object cnmContext = a.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<V> result = OriginalMethod.callTyped();
				a.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	// Reports only when the function will run in this thread (no executor) or when the result is
	// exceptional; with an executor and a normal result, reporting is left to the completion's own
	// run.
	final <V> CompletableFuture<V> aroundUniApplyNow(Object r, Executor e, Function<? super T, ? extends V> f) {
		if (e == null || cnmExceptional(r)) {
			Object cnmContext = cnmCallbackStartedNow(e);
			CompletableFuture<V> result = OriginalMethod.callTyped();

			// If the call completed the dependent, its completing context is recorded here, since
			// the dependent's result was written inside the original body.
			if (result.result != null) {
				// the dependent was completed by this call
				result.cnmCompleting();
			}

			cnmCallbackCompletedNow(e, cnmContext);

			return result;
		}

		return OriginalMethod.callTyped();
	}

	/**
	 * A Completion with a source & action.
	 */
	static final class UniAccept<T> extends UniCompletion {
		Consumer<? super T> fn;

		/**
		 * Same readiness checks and reporting order as UniApply.aroundTryFire.
		 */
		final CompletableFuture<Void> aroundTryFire(int mode) {
			CompletableFuture<Void> d;
			CompletableFuture<T> a;
			Object r;
			if ((d = this.dep) == null || fn == null || (a = this.src) == null || (r = a.result) == null)
				return null;
			if (d.result == null) {
				boolean e = cnmExceptional(r);
				Object cnmContext = a.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<Void> result = OriginalMethod.callTyped();
				a.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}


	// Same start, completing and end sequence as aroundUniApplyNow.
	final CompletableFuture<Void> aroundUniAcceptNow(Object r, Executor e, Consumer<? super T> f) {
		if (e == null || cnmExceptional(r)) {
			Object cnmContext = cnmCallbackStartedNow(e);
			CompletableFuture<Void> result = OriginalMethod.callTyped();

			if (result.result != null) {
				// the dependent was completed by this call
				result.cnmCompleting();
			}

			cnmCallbackCompletedNow(e, cnmContext);

			return result;
		}

		return OriginalMethod.callTyped();
	}

	/**
	 * A Completion with a source & action.
	 */
	static final class UniRun<T> extends UniCompletion {
		Runnable fn;

		/**
		 * Same readiness checks and reporting order as UniApply.aroundTryFire.
		 */
		final CompletableFuture<Void> aroundTryFire(int mode) {
			CompletableFuture<Void> d;
			CompletableFuture<T> a;
			Object r;
			if ((d = this.dep) == null || fn == null || (a = this.src) == null || (r = a.result) == null)
				return null;
			if (d.result == null) {
				boolean e = cnmExceptional(r);
				Object cnmContext = a.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<Void> result = OriginalMethod.callTyped();
				a.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	// Same start, completing and end sequence as aroundUniApplyNow.
	final CompletableFuture<Void> aroundUniRunNow(Object r, Executor e, Runnable f) {
		if (e == null || cnmExceptional(r)) {
			Object cnmContext = cnmCallbackStartedNow(e);
			CompletableFuture<Void> result = OriginalMethod.callTyped();

			if (result.result != null) {
				// the dependent was completed by this call
				result.cnmCompleting();
			}

			cnmCallbackCompletedNow(e, cnmContext);

			return result;
		}

		return OriginalMethod.callTyped();
	}

	/**
	 * A Completion with a source, precondition.
	 */
	static final class UniWhenComplete<T> extends UniCompletion {
	}

	// Fire path: the source comes from the task itself, so the task's stored executor and contexts
	// are used.
	final boolean cnmUniWhenCompleteFire(Object r, BiConsumer<? super T, Throwable> f, UniWhenComplete<T> c, UniWhenComplete<T> task, int mode) {
		return cnmUniWhenComplete(r, f, c, task, task.src, mode);
	}

	// Direct path: a null task makes the started hook compute a fresh callback context with a null
	// executor.
	final boolean cnmUniWhenCompleteSync(Object r, BiConsumer<? super T, Throwable> f, UniWhenComplete<T> c, CompletableFuture<T> a) {
		return cnmUniWhenComplete(r, f, c, null, a, SYNC);
	}

	// Runs on the dependent future; a non-null result means it is already completed, so true is
	// returned with nothing reported.
	final boolean cnmUniWhenComplete(Object r, BiConsumer<? super T, Throwable> f, UniWhenComplete<T> c, UniWhenComplete<T> task, CompletableFuture<T> a, int mode) {
		if (result != null) {
			return true;
		}

		// the result is not treated as exceptional here
		boolean e = false;
		Object cnmContext = a.cnmCallbackStartedWith(task, mode, e);
		// The local named result shadows the field for the rest of the method.
		boolean result = uniWhenComplete(r, f, c);
		a.cnmCallbackCompletedWith(task, mode, e, cnmContext);
		return result;
	}

	/**
	 * A Completion with a source & handler.
	 */
	static final class UniHandle<T, V> extends UniCompletion {
	}

	// Fire and Sync variants feed cnmUniHandle exactly as the UniWhenComplete pair above feeds
	// cnmUniWhenComplete.
	final <V> boolean cnmUniHandleFire(Object r, BiFunction<? super T, Throwable, ? extends V> f, UniHandle<T, V> c, UniHandle<T, V> task, int mode) {
		return cnmUniHandle(r, f, c, task, task.src, mode);
	}

	final <V> boolean cnmUniHandleSync(Object r, BiFunction<? super T, Throwable, ? extends V> f, UniHandle<T, V> c, CompletableFuture<T> a) {
		return cnmUniHandle(r, f, c, null, a, SYNC);
	}

	final <V> boolean cnmUniHandle(Object r, BiFunction<? super T, Throwable, ? extends V> f, UniHandle<T, V> c, UniHandle<T, V> task, CompletableFuture<T> a, int mode) {
		if (result != null) {
			return true;
		}

		// the result is not treated as exceptional here
		boolean e = false;
		Object cnmContext = a.cnmCallbackStartedWith(task, mode, e);
		boolean result = uniHandle(r, f, c);
		a.cnmCallbackCompletedWith(task, mode, e, cnmContext);
		return result;
	}

	final <V> boolean uniHandle(Object r, BiFunction<? super T, Throwable, ? extends V> f, UniHandle<T, V> c) {
		return false;
	}

	/**
	 * A Completion with a source & exception handler.
	 */
	static final class UniExceptionally<T> extends UniCompletion {
	}

	// Fire and Sync variants feed cnmUniExceptionally exactly as the UniWhenComplete pair above
	// feeds cnmUniWhenComplete.
	final boolean cnmUniExceptionallyFire(Object r, Function<? super Throwable, ? extends T> f, UniExceptionally<T> c, UniExceptionally<T> task, int mode) {
		return cnmUniExceptionally(r, f, c, task, task.src, mode);
	}

	final boolean cnmUniExceptionallySync(Object r, Function<? super Throwable, ? extends T> f, UniExceptionally<T> c, CompletableFuture<T> a) {
		return cnmUniExceptionally(r, f, c, null, a, SYNC);
	}

	final boolean cnmUniExceptionally(Object r, Function<? super Throwable, ? extends T> f, UniExceptionally<T> c, UniExceptionally<T> task, CompletableFuture<T> a, int mode) {
		if (result != null) {
			return true;
		}

		// the result is not treated as exceptional here
		boolean e = false;
		Object cnmContext = a.cnmCallbackStartedWith(task, mode, e);
		boolean result = uniExceptionally(r, f, c);
		a.cnmCallbackCompletedWith(task, mode, e, cnmContext);
		return result;
	}

	final boolean uniExceptionally(Object r, Function<? super Throwable, ? extends T> f, UniExceptionally<T> c) {
		return false;
	}

	/* ------------- subclasses -------------- */

	/**
	 * Creates a new incomplete CompletableFuture of the type to be
	 * returned by a CompletionStage method.  Subclasses should
	 * normally override this method to return an instance of the same
	 * class as this.  The default implementation returns an instance
	 * of class CompletableFuture.
	 *
	 * @param <U> the type of the value
	 * @return a new CompletableFuture
	 */
	public <U> CompletableFuture<U> newIncompleteFuture() {
		return new CompletableFuture<>();
	}

	public CompletableFuture() {
	}

	CompletableFuture(Object r) {
	}

	final void unipush(Completion c) {}

	static AltResult encodeThrowable(Throwable x) {
		return null;
	}

	static Object encodeThrowable(Throwable x, Object r) {
		return null;
	}

	static Object encodeRelay(Object r) {
		return null;
	}

	final boolean uniWhenComplete(Object r,
								  BiConsumer<? super T, ? super Throwable> f,
								  UniWhenComplete<T> c) {
		return false;
	}

	/**
	 * Completion for actions with two sources
	 */
	static final class BiApply<T, U, V> extends BiCompletion {
	}

	// Passes task.snd so that the second source can be reported as the joining future.
	final <U, V> boolean cnmBiApplyFire(Object r, Object s, BiFunction<? super T, ? super U, ? extends V> f, BiApply<T, U, V> c, BiApply<T, U, V> task, int mode) {
		return cnmBiApply(r, s, f, c, task, task.src, task.snd, mode);
	}

	final <U, V> boolean cnmBiApplySync(Object r, Object s, BiFunction<? super T, ? super U, ? extends V> f, BiApply<T, U, V> c, CompletableFuture<T> a, CompletionStage<U> snd) {
		// Converts the second stage to a future so its completing context can be joined in.
		return cnmBiApply(r, s, f, c, null, a, snd.toCompletableFuture(), SYNC);
	}

	final <U, V> boolean cnmBiApply(Object r, Object s, BiFunction<? super T, ? super U, ? extends V> f, BiApply<T, U, V> c, BiApply<T, U, V> task, CompletableFuture<T> a, CompletableFuture<U> sn, int mode) {
		if (result != null) {
			return true;
		}
		// Counted as exceptional if either input failed, so that a failed input is reported even
		// in SYNC or NESTED mode with an executor.
		boolean e = cnmExceptional(r) || cnmExceptional(s);
		// Joining through sn makes the scheduled context combine the contexts of both sources via
		// futureJoin.
		Object cnmContext = a.cnmCallbackStartedWithJoin(task, mode, e, sn);
		boolean result = biApply(r, s, f, c);
		a.cnmCallbackCompletedWith(task, mode, e, cnmContext);
		return result;
	}

	final <U, V> boolean biApply(Object r, Object s, BiFunction<? super T, ? super U, ? extends V> f, BiApply<T, U, V> c) {
		return false;
	}

	/**
	 * Completion for actions with two sources
	 */
	static final class BiAccept<T, U> extends BiCompletion {
	}

	// Same pattern as cnmBiApplyFire and cnmBiApplySync.
	final <U> boolean cnmBiAcceptFire(Object r, Object s, BiConsumer<? super T, ? super U> f, BiAccept<T, U> c, BiAccept<T, U> task, int mode) {
		return cnmBiAccept(r, s, f, c, task, task.src, task.snd, mode);
	}

	final <U> boolean cnmBiAcceptSync(Object r, Object s, BiConsumer<? super T, ? super U> f, BiAccept<T, U> c, CompletableFuture<T> a, CompletionStage<U> snd) {
		return cnmBiAccept(r, s, f, c, null, a, snd.toCompletableFuture(), SYNC);
	}

	final <U> boolean cnmBiAccept(Object r, Object s, BiConsumer<? super T, ? super U> f, BiAccept<T, U> c, BiAccept<T, U> task, CompletableFuture<T> a, CompletableFuture<U> sn, int mode) {
		if (result != null) {
			return true;
		}
		boolean e = cnmExceptional(r) || cnmExceptional(s);
		Object cnmContext = a.cnmCallbackStartedWithJoin(task, mode, e, sn);
		boolean result = biAccept(r, s, f, c);
		a.cnmCallbackCompletedWith(task, mode, e, cnmContext);
		return result;
	}

	final <U> boolean biAccept(Object r, Object s, BiConsumer<? super T, ? super U> f, BiAccept<T, U> c) {
		return false;
	}

	/**
	 * Completion for actions with two sources
	 */
	static final class BiRun<T, U> extends BiCompletion {
	}

	// Same pattern as cnmBiApplyFire and cnmBiApplySync.
	final <U> boolean cnmBiRunFire(Object r, Object s, Runnable f, BiRun<T, U> c, BiRun<T, U> task, int mode) {
		return cnmBiRun(r, s, f, c, task, task.src, task.snd, mode);
	}

	final <U> boolean cnmBiRunSync(Object r, Object s, Runnable f, BiRun<T, U> c, CompletableFuture<T> a, CompletionStage<U> snd) {
		return cnmBiRun(r, s, f, c, null, a, snd.toCompletableFuture(), SYNC);
	}

	final <U> boolean cnmBiRun(Object r, Object s, Runnable f, BiRun<T, U> c, BiRun<T, U> task, CompletableFuture<T> a, CompletableFuture<U> sn, int mode) {
		if (result != null) {
			return true;
		}

		boolean e = cnmExceptional(r) || cnmExceptional(s);
		Object cnmContext = a.cnmCallbackStartedWithJoin(task, mode, e, sn);
		boolean result = biRun(r, s, f, c);
		a.cnmCallbackCompletedWith(task, mode, e, cnmContext);

		return result;
	}

	final <U> boolean biRun(Object r, Object s, Runnable f, BiRun<T, U> c) {
		return false;
	}

	/**
	 * Completion for tasks combining values of the two sources
	 */
	static final class BiRelay<T, U> extends BiCompletion { // for And

		final CompletableFuture<Void> aroundTryFire(int mode) {
			CompletableFuture<Void> d;
			CompletableFuture<T> a;
			CompletableFuture<U> b;
			Object r, s;
			// Both sources must have results before the relay can fire; otherwise null is returned
			// with nothing reported.
			if ((d = this.dep) == null ||
					(a = this.src) == null || (r = a.result) == null ||
					(b = this.snd) == null || (s = b.result) == null)
				return null;
			if (d.result == null) {
				// the exceptional state is resolved inside the BiRelay directly
				boolean e = true;
				Object cnmContext = a.cnmCallbackStartedWithJoin(this, mode, e, b);
				CompletableFuture<Void> result = OriginalMethod.callTyped();
				a.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	/**
	 * Completion for Or.apply
	 */
	static final class OrApply<T, V> extends BiCompletion {
		Function<? super T, ? extends V> fn;

		final CompletableFuture<V> aroundTryFire(int mode) {
			CompletableFuture<V> d;
			CompletableFuture<T> a;
			CompletableFuture<T> b;
			Function<? super T, ? extends V> f;
			CompletableFuture<T> o;
			if ((d = this.dep) == null ||
					(a = this.src) == null ||
					(b = this.snd) == null ||
					(f = fn) == null ||
					(o = (a != null && a.result != null) ? a :
							(b != null && b.result != null) ? b : null) == null)
				return null;
			if (d.result == null) {
				// When only b has completed, the sources are swapped; o still refers to b, and
				// after the swap it is also src.
				if (o == b)
					cnmOrSwitch();
				boolean e = false;
				// Reported on whichever source completed first; for example, if a is still pending
				// and b is done, the hooks run on b.
				Object cnmContext = o.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<V> result = OriginalMethod.callTyped();
				o.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	/**
	 * Completion for Or.accept
	 */
	static final class OrAccept<T> extends BiCompletion {
		Consumer<? super T> fn;

		final CompletableFuture<Void> aroundTryFire(int mode) {
			CompletableFuture<Void> d;
			CompletableFuture<T> a;
			CompletableFuture<T> b;
			Consumer<? super T> f;
			CompletableFuture<T> o;
			if ((d = this.dep) == null ||
					(a = this.src) == null ||
					(b = this.snd) == null ||
					(f = fn) == null ||
					(o = (a != null && a.result != null) ? a :
							(b != null && b.result != null) ? b : null) == null)
				return null;
			if (d.result == null) {
				// Same winner selection and swap as OrApply.aroundTryFire.
				if (o == b)
					cnmOrSwitch();
				boolean e = false;
				Object cnmContext = o.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<Void> result = OriginalMethod.callTyped();
				o.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	/**
	 * Completion for Or.run
	 */
	static final class OrRun<T, U> extends BiCompletion {
		Runnable fn;

		final CompletableFuture<Void> aroundTryFire(int mode) {
			CompletableFuture<Void> d;
			CompletableFuture<T> a;
			CompletableFuture<U> b;
			Runnable f;
			CompletableFuture<?> o;
			if ((d = this.dep) == null ||
					(a = this.src) == null ||
					(b = this.snd) == null ||
					(f = fn) == null ||
					(o = (a != null && a.result != null) ? a :
							(b != null && b.result != null) ? b : null) == null)
				return null;
			if (d.result == null) {
				// Same winner selection and swap as OrApply.aroundTryFire.
				if (o == b)
					cnmOrSwitch();
				boolean e = false;
				Object cnmContext = o.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<Void> result = OriginalMethod.callTyped();
				o.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	/**
	 * Completion for anyOf.
	 */
	static final class AnyOf extends Completion {
		CompletableFuture<Object> dep;          // the dependent to complete
		CompletableFuture<?> src;          // source for action
		CompletableFuture<?>[] srcs;

		final CompletableFuture<Object> aroundTryFire(int mode) {
			CompletableFuture<Object> d;
			CompletableFuture<?> a;
			CompletableFuture<?>[] as;
			// Readiness here depends only on src having a result; the other entries in srcs are
			// not checked.
			if ((d = this.dep) == null || (a = this.src) == null || a.result == null || (as = this.srcs) == null)
				return null;
			// passed as exceptional, so the callback is always reported
			boolean e = true;

			// SYNC mode is passed regardless of the mode argument, so the scheduled context is
			// always recomputed instead of read from cnmScheduledContext.
			Object cnmContext = a.cnmCallbackStartedWith(this, SYNC, e);
			CompletableFuture<Object> result = OriginalMethod.callTyped();
			a.cnmCallbackCompletedWith(this, SYNC, e, cnmContext);

			return result;
		}
	}

	/* ------------- Zero-input Async forms -------------- */

	Object cnmRunnableScheduled(Executor executor) {
		return cnmEnabled ? cnmInstrumentation.futureRunnableScheduled(this, executor) : JavaFutureInstrumentation.EMPTY_CONTEXT;
	}

	Object cnmRunnableStarted(Executor executor, Object context) {
		return cnmEnabled ? cnmInstrumentation.futureRunnableStarted(this, executor, context) : JavaFutureInstrumentation.EMPTY_CONTEXT;
	}

	void cnmRunnableCompleted(Executor executor, Object context) {
		if (cnmEnabled) {
			cnmInstrumentation.futureRunnableCompleted(this, executor, context);
		}
	}

	static final class AsyncSupply implements Runnable {
		CompletableFuture dep;
		Executor cnmExecutor = null;
		Object cnmScheduledContext = null;

		/**
		 * Executor and scheduled context are set before execute, so that the running thread's
		 * aroundRun sees them.
		 */
		static void cnmExecute(Executor e, AsyncSupply d) {
			d.cnmExecutor = e;
			d.cnmScheduledContext = d.dep.cnmRunnableScheduled(d.cnmExecutor);
			e.execute(d);
		}

		/**
		 * The finally block makes sure the completed hook runs even when the original body throws,
		 * so that started and completed always pair up.
		 */
		public void aroundRun() {
			CompletableFuture d = this.dep;
			Object cnmContext = d.cnmRunnableStarted(cnmExecutor, cnmScheduledContext);

			try {
				OriginalMethod.callVoid();
			} finally {
				d.cnmRunnableCompleted(cnmExecutor, cnmContext);
			}
		}

		@Override
		public void run() {
		}
	}

	static final class AsyncRun implements Runnable {
		CompletableFuture dep;
		Executor cnmExecutor = null;
		Object cnmScheduledContext = null;

		/**
		 * Same ordering as AsyncSupply.cnmExecute.
		 */
		static void cnmExecute(Executor e, AsyncRun r) {
			r.cnmExecutor = e;
			r.cnmScheduledContext = r.dep.cnmRunnableScheduled(r.cnmExecutor);
			e.execute(r);
		}

		/**
		 * Same reporting wrapper as AsyncSupply.aroundRun.
		 */
		public void aroundRun() {
			CompletableFuture d = this.dep;
			Object cnmContext = d.cnmRunnableStarted(cnmExecutor, cnmScheduledContext);

			try {
				OriginalMethod.callVoid();
			} finally {
				d.cnmRunnableCompleted(cnmExecutor, cnmContext);
			}
		}

		@Override
		public void run() {
		}
	}

	// Relays an already present result immediately; otherwise a UniRelay is pushed so that the
	// copy is completed when the source is.
	private static <U, T extends U> CompletableFuture<U> uniCopyStage(CompletableFuture<T> src) {
		// an already completed source is relayed directly into the copy
		CompletableFuture<U> dep = src.newIncompleteFuture();
		Object r;
		if ((r = src.result) != null) {
			Object cnmContext = src.cnmRelayStarted();

			// The dependent's completing context is stored before its result is written, so the
			// context is present by the time the result becomes visible.
			dep.cnmCompleting();
			dep.result = encodeRelay(r);

			src.cnmRelayCompleted(cnmContext);
		} else {
			src.unipush(new UniRelay<U, T>(dep, src));
		}
		return dep;
	}

	// For an already completed future, the finally block reports the end of the relay after the
	// new stage has been built or construction has thrown.
	private MinimalStage<T> uniAsMinimalStage() {
		Object r;
		if ((r = result) != null) {
			Object cnmContext = cnmRelayStarted();

			try {
				return new MinimalStage<T>(encodeRelay(r));
			} finally {
				cnmRelayCompleted(cnmContext);
			}
		} else {
			MinimalStage<T> d = new MinimalStage<T>();
			unipush(new UniRelay<T, T>(d, this));
			return d;
		}
	}

	static final class UniRelay<U, T extends U> extends UniCompletion {
		UniRelay(CompletableFuture<U> dep, CompletableFuture<? extends T> src) {
		}

		/**
		 * Same readiness checks as the other UniCompletion wrappers; the relay is always reported
		 * because exceptional is forced true.
		 */
		final CompletableFuture<U> aroundTryFire(int mode) {
			CompletableFuture<U> d;
			CompletableFuture<? extends T> a;
			if ((d = this.dep) == null || (a = this.src) == null || a.result == null)
				return null;
			if (d.result == null) {
				// the exceptional state is resolved inside the UniRelay directly
				boolean e = true;
				Object cnmContext = a.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<U> result = OriginalMethod.callTyped();
				a.cnmCallbackCompletedWith(this, mode, e, cnmContext);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	static final class MinimalStage<T> extends CompletableFuture<T> {
		MinimalStage() {
			super();
		}

		MinimalStage(Object r) {
			super(r);
		}

		/**
		 * Same pattern as uniAsMinimalStage: relay the present result under reporting, or push a
		 * UniRelay into a plain CompletableFuture.
		 */
		public CompletableFuture<T> toCompletableFuture() {
			Object r;
			if ((r = result) != null) {
				Object cnmContext = cnmRelayStarted();

				try {
					return new CompletableFuture<T>(encodeRelay(r));
				} finally {
					cnmRelayCompleted(cnmContext);
				}
			} else {
				CompletableFuture<T> d = new CompletableFuture<T>();
				unipush(new UniRelay<T, T>(d, this));
				return d;
			}
		}
	}

	// Three paths: an incomplete source pushes a UniCompose; a complete source with an executor
	// hands a fresh UniCompose to it; a complete source without an executor applies f right here
	// between relay start and end.
	private <V> CompletableFuture<V> uniComposeStage(Executor e, Function<? super T, ? extends CompletionStage<V>> f) {
		if (f == null) throw new NullPointerException();
		CompletableFuture<V> d = newIncompleteFuture();
		Object r;
		CompletableFuture<V> s;
		Throwable x;
		if ((r = result) == null)
			unipush(new UniCompose<T, V>(e, d, this, f));
		else if (e != null) {
			try {
				// cnmExecuteNow is used because this completion was never pushed, so its executor
				// and callback context have not been recorded yet.
				UniCompose.cnmExecuteNow(e, new UniCompose<T, V>(null, d, this, f));
			} catch (Throwable ex) {
				// If scheduling throws, the dependent is marked completing before the failure is
				// stored as its result.
				d.cnmCompleting();
				d.result = encodeThrowable(ex);
			}
		} else {
			Object cnmContext = cnmRelayStarted();
			try {
				// An AltResult with a throwable fails the dependent straight away; one with a null
				// throwable continues as a null value.
				if (r instanceof AltResult) {
					if ((x = ((AltResult) r).ex) != null) {
						d.cnmCompleting();
						d.result = encodeThrowable(x, r);
						return d;
					}
					r = null;
				}
				try {
					CompletionStage<V> p = f.apply((T) r);
					// If the returned stage has already finished, its result is relayed under a
					// report on that stage; otherwise a UniRelay is pushed onto it.
					if ((r = (s = p.toCompletableFuture()).result) != null) {
						Object relayContext = s.cnmRelayStarted();

						d.cnmCompleting();
						d.result = encodeRelay(r);

						s.cnmRelayCompleted(relayContext);

					} else {
						s.unipush(new UniRelay<V, V>(d, s));
					}
				} catch (Throwable ex) {
					d.cnmCompleting();
					d.result = encodeThrowable(ex);
				}
			} finally {
				// Runs on every exit path, including the early return for an exceptional source,
				// so the relay start is always closed.
				cnmRelayCompleted(cnmContext);
			}
		}
		return d;
	}


	static final class UniCompose<T, V> extends UniCompletion {
		Function<? super T, ? extends CompletionStage<V>> fn;

		UniCompose(Executor executor, CompletableFuture<V> dep,
				   CompletableFuture<T> src,
				   Function<? super T, ? extends CompletionStage<V>> fn) {}

		final CompletableFuture<V> aroundTryFire(int mode) {
			CompletableFuture<V> d;
			CompletableFuture<T> a;
			Object r;
			if ((d = this.dep) == null || fn == null || (a = this.src) == null || (r = a.result) == null)
				return null;
			if (d.result == null) {
				boolean e = cnmExceptional(r);
				// Same readiness checks and reporting order as UniApply.aroundTryFire.
				Object context = a.cnmCallbackStartedWith(this, mode, e);
				CompletableFuture<V> result = OriginalMethod.callTyped();
				a.cnmCallbackCompletedWith(this, mode, e, context);
				return result;
			}
			return OriginalMethod.callTyped();
		}
	}

	// Brackets completeRelay with relay hooks reported on dep, not on the future that receives the
	// relayed result.
	final boolean cnmCompleteRelayNow(Object r, CompletableFuture<T> dep) {
		Object cnmContext = dep.cnmRelayStarted();

		boolean result = completeRelay(r);

		dep.cnmRelayCompleted(cnmContext);

		return result;
	}

	final boolean completeRelay(Object ignore) {
		return false;
	}
}
