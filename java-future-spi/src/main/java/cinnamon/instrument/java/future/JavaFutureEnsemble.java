/*
 * Fans every future event out to a fixed list of instrumentations in list order. The per-member
 * results are packed into one Object[] in which slot i belongs to member i. Later events receive
 * that array back as their hook and unpack it, so each member only ever sees the contexts it
 * produced itself. A hook equal to EMPTY_CONTEXT is expanded to an array of empty slots.
 * Completion events run the members in reverse order, and class lookups check the ensemble itself
 * before its members.
 */
package cinnamon.instrument.java.future;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class JavaFutureEnsemble extends JavaFutureInstrumentation {

    private final JavaFutureInstrumentation[] instrumentations;
    private final int length;
    private final Object[] emptyContexts;

    /**
     * The list order fixes both the call order and the slot each member owns in every packed
     * context. The elements are copied into an array, so later changes to the list are not seen.
     */
    public JavaFutureEnsemble(List<JavaFutureInstrumentation> instrumentations) {
        this.length = instrumentations.size();
        this.instrumentations = new JavaFutureInstrumentation[length];
        instrumentations.toArray(this.instrumentations);
        this.emptyContexts = new Object[length];
        // EMPTY_CONTEXT is null, so this is a shared all-null array. For example, with two members
        // a null hook becomes [null, null] and each member receives null.
        Arrays.fill(emptyContexts, EMPTY_CONTEXT);
    }

    @Override
    public <T> T accessByClass(Class<T> cls) {

        // Checked first, so asking for JavaFutureEnsemble or one of its supertypes returns the
        // ensemble itself rather than a member.
        if (cls.isInstance(this)) {
            return (T) this;
        }

        // Otherwise the first member in list order that answers the class wins. Nested ensembles
        // are searched through their own accessByClass.
        for (int i = 0; i < length; i += 1) {
            T instrumentation = instrumentations[i].accessByClass(cls);
            if (instrumentation != null) {
                return instrumentation;
            }
        }

        return null;
    }

    /**
     * Unlike accessByClass, this collects every member's match in list order and never includes
     * the ensemble itself; an empty list means no member matched.
     */
    public <T> List<T> getAll(Class<T> cls) {
        List<T> list = new LinkedList<>();

        for (int i = 0; i < length; i += 1) {
            T instrumentation = instrumentations[i].accessByClass(cls);
            if (instrumentation != null) {
                list.add(instrumentation);
            }
        }

        return list;
    }


    @Override
    public void futureCreated(CompletableFuture<?> future) {

        for (int i = 0; i < length; i += 1) {
            instrumentations[i].futureCreated(future);
        }
    }

    @Override
    public Object futureCompleting(CompletableFuture<?> future) {

        // A new array is built on each call because the caller keeps it and passes it back later
        // as the hook of other events.
        Object[] contexts = new Object[length];

        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCompleting(future);
        }

        return contexts;
    }

    @Override
    public Object futureJoin(CompletableFuture<?> future, CompletableFuture<?> source, Object hook, Object sourceHook) {

        // Each hook must be null or an array packed by this ensemble with the same length, since
        // member i reads slot i of both.
        Object[] originalHooks = getContexts(hook);
        Object[] sourceHooks = getContexts(sourceHook);
        Object[] contexts = new Object[length];

        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureJoin(future, source, originalHooks[i], sourceHooks[i]);
        }

        return contexts;
    }

    /**
     * Reverses the packing. Any non-null context is cast to Object[], so it must come from this
     * ensemble's own packing.
     */
    private final Object[] getContexts(Object context) {
        if (context == EMPTY_CONTEXT) {
            return emptyContexts;
        } else {
            return (Object[]) context;
        }
    }

    @Override
    public Object futureRunnableScheduled(CompletableFuture<?> future, Executor executor) {

        Object[] contexts = new Object[length];

        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureRunnableScheduled(future, executor);
        }

        return contexts;
    }

    @Override
    public Object futureRunnableStarted(CompletableFuture<?> future, Executor executor, Object hook) {

        Object[] originalHooks = getContexts(hook);
        Object[] contexts = new Object[length];

        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureRunnableStarted(future, executor, originalHooks[i]);
        }

        return contexts;
    }

    @Override
    public void futureRunnableCompleted(CompletableFuture<?> future, Executor executor, Object hook) {

        Object[] contexts = getContexts(hook);

        // Members run in reverse, so the member that started last finishes first, the way nested
        // scopes unwind.
        for (int i = length - 1; i >= 0; i -= 1) {
            instrumentations[i].futureRunnableCompleted(future, executor, contexts[i]);
        }
    }

    @Override
    public Object futureCallbackAdded(CompletableFuture<?> future, Executor executor) {

        Object[] contexts = new Object[length];

        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCallbackAdded(future, executor);
        }

        return contexts;
    }

    @Override
    public Object futureCallbackScheduled(CompletableFuture<?> future, Executor executor, Object originalHook, Object completionContext) {

        Object[] originalHooks = getContexts(originalHook);
        // The completion context is unpacked the same way as the hook, so it must also be null or
        // an array packed by this ensemble.
        Object[] completionContexts = getContexts(completionContext);
        Object[] contexts = new Object[length];

        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCallbackScheduled(future, executor, originalHooks[i], completionContexts[i]);
        }

        return contexts;
    }

    @Override
    public Object futureCallbackStarted(CompletableFuture<?> future, Executor executor, Object hook) {

        Object[] originalHooks = getContexts(hook);
        Object[] contexts = new Object[length];

        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCallbackStarted(future, executor, originalHooks[i]);
        }

        return contexts;
    }

    @Override
    public void futureCallbackCompleted(CompletableFuture<?> future, Executor executor, Object hook) {

        Object[] contexts = getContexts(hook);

        // Uses the same reverse order as futureRunnableCompleted, for the same unwinding reason.
        for (int i = length - 1; i >= 0; i -= 1) {
            instrumentations[i].futureCallbackCompleted(future, executor, contexts[i]);
        }
    }

}
