/*
 * Lets several Scala future instrumentations run behind the single instance that the futures call.
 * Each context-returning hook builds a new Object[] whose slot i holds member i's result. Each
 * hook that receives a context unpacks it the same way and hands slot i back to member i, so the
 * array one hook returns is exactly what the next hook in the chain expects. An incoming
 * EMPTY_CONTEXT maps to a shared array of empty slots. MultiScalaFutureMetadata splits a future's
 * single metadata field across the members by the same kind of index.
 */
package cinnamon.instrument.scala.future;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Fans every hook out to the wrapped instrumentations, bundling their results into one Object[]
 * indexed the same way as the list given at construction.
 */
public class ScalaFutureEnsemble extends ScalaFutureInstrumentation {

    /**
     * Member order is fixed here and defines the slot index used by every context array.
     */
    private final ScalaFutureInstrumentation[] instrumentations;
    /**
     * Every context array this ensemble builds has exactly this many slots.
     */
    private final int length;
    private final Object[] emptyContexts;

    public ScalaFutureEnsemble(List<ScalaFutureInstrumentation> instrumentations) {
        this.length = instrumentations.size();
        // toArray copies the list, so later changes to the caller's list are not seen.
        this.instrumentations = instrumentations.toArray(new ScalaFutureInstrumentation[length]);
        // Shared array handed out for an incoming EMPTY_CONTEXT; it must never be written to.
        this.emptyContexts = new Object[length];
        Arrays.fill(emptyContexts, EMPTY_CONTEXT);
    }

    /**
     * Returns the ensemble itself when it matches, else the first member in list order that yields
     * a match. So ScalaFutureInstrumentation.class gives the ensemble, and a member's own class
     * gives that member.
     */
    @Override
    public <T> T accessByClass(Class<T> cls) {
        if (cls.isInstance(this)) {
            return (T) this;
        }
        for (int i = 0; i < length; i += 1) {
            T access = instrumentations[i].accessByClass(cls);
            if (access != null) {
                return access;
            }
        }
        return null;
    }

    /**
     * Every match in list order; empty, not null, when nothing matches.
     */
    public <T> List<T> getAll(Class<T> cls) {
        // A new list on every call, filled in member order.
        List<T> list = new LinkedList<>();
        for (int i = 0; i < length; i += 1) {
            T access = instrumentations[i].accessByClass(cls);
            if (access != null) {
                list.add(access);
            }
        }
        return list;
    }

    /**
     * Null, which is EMPTY_CONTEXT, becomes the shared array of empty slots. Any other value must
     * be an Object[] of at least length slots built by this ensemble, or the cast or the indexing
     * throws.
     */
    private Object[] getContexts(Object context) {
        return context == EMPTY_CONTEXT ? emptyContexts : (Object[]) context;
    }

    @Override
    public void futureCreated(Future<?> future) {
        for (int i = 0; i < length; i += 1) {
            instrumentations[i].futureCreated(future);
        }
    }

    @Override
    public Object futureCompleting(Future<?> future) {
        // Example with members A and B: the result is {A's context, B's context}, and
        // futureCallbackScheduled later hands slot 0 to A and slot 1 to B.
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCompleting(future);
        }
        return contexts;
    }

    @Override
    public Object futureCompletingWith(Future<?> future, Future<?> source, Object sourceContext) {
        // sourceContext is the array this ensemble returned when the source future completed, so
        // slot i is member i's own context.
        Object[] sourceContexts = getContexts(sourceContext);
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCompletingWith(future, source, sourceContexts[i]);
        }
        return contexts;
    }

    @Override
    public Object futureRunnableScheduled(Future<?> future, ExecutionContext executor) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureRunnableScheduled(future, executor);
        }
        return contexts;
    }

    @Override
    public Object futureRunnableStarted(Future<?> future, ExecutionContext executor, Object scheduledContext) {
        Object[] scheduledContexts = getContexts(scheduledContext);
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureRunnableStarted(future, executor, scheduledContexts[i]);
        }
        return contexts;
    }

    @Override
    public void futureRunnableCompleted(Future<?> future, ExecutionContext executor, Object startedContext) {
        Object[] contexts = getContexts(startedContext);
        // Reverse of the start order, so the hooks nest like a stack.
        for (int i = length - 1; i >= 0; i -= 1) {
            instrumentations[i].futureRunnableCompleted(future, executor, contexts[i]);
        }
    }

    @Override
    public Object futureCallbackAdded(Future<?> future, ExecutionContext executor) {
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCallbackAdded(future, executor);
        }
        return contexts;
    }

    @Override
    public Object futureCallbackScheduled(Future<?> future, ExecutionContext executor, Object addedContext, Object completingContext) {
        // The two contexts come from different earlier hooks, futureCallbackAdded and
        // futureCompleting, so they are unpacked separately; either may be EMPTY_CONTEXT while the
        // other is not.
        Object[] addedContexts = getContexts(addedContext);
        Object[] completingContexts = getContexts(completingContext);
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCallbackScheduled(future, executor, addedContexts[i], completingContexts[i]);
        }
        return contexts;
    }

    @Override
    public Object futureCallbackStarted(Future<?> future, ExecutionContext executor, Object scheduledContext) {
        Object[] scheduledContexts = getContexts(scheduledContext);
        Object[] contexts = new Object[length];
        for (int i = 0; i < length; i += 1) {
            contexts[i] = instrumentations[i].futureCallbackStarted(future, executor, scheduledContexts[i]);
        }
        return contexts;
    }

    @Override
    public void futureCallbackCompleted(Future<?> future, ExecutionContext executor, Object startedContext) {
        Object[] contexts = getContexts(startedContext);
        // Same reverse walk as futureRunnableCompleted: with members A then B, the start hooks run
        // A, B and the completion hooks run B, A.
        for (int i = length - 1; i >= 0; i -= 1) {
            instrumentations[i].futureCallbackCompleted(future, executor, contexts[i]);
        }
    }

    /**
     * Shares the one metadata slot of a future among the ensemble's members, each owning slot
     * index of an array of length size.
     */
    public static final class MultiScalaFutureMetadata extends ScalaFutureMetadata {
        /**
         * The slot in the shared array that this member reads and writes.
         */
        public final int index;
        /**
         * Length of the array created on the first attach; every member sharing a future needs an
         * index below it.
         */
        public final int size;
        /**
         * The one field access that all members share; it is DEFAULT unless another is given.
         */
        private final ScalaFutureMetadata metadata;

        public MultiScalaFutureMetadata(int index, int size) {
            this(ScalaFutureMetadata.DEFAULT, index, size);
        }

        public MultiScalaFutureMetadata(ScalaFutureMetadata metadata, int index, int size) {
            this.metadata = metadata;
            this.index = index;
            this.size = size;
        }

        @Override
        public void attachTo(Future<?> future, Object value) {
            Object values = metadata.extractFrom(future);
            // A non-array value already on the future is replaced by a new array.
            if (values instanceof Object[]) {
                ((Object[]) values)[index] = value;
            } else {
                // Example with size 2: if the member with index 1 attaches v first, the future
                // gets {null, v}, and the member with index 0 later fills slot 0 of that same
                // array in place.
                Object[] array = new Object[size];
                array[index] = value;
                metadata.attachTo(future, array);
            }
        }

        @Override
        public Object extractFrom(Future<?> future) {
            Object values = metadata.extractFrom(future);
            // Nothing attached, or a non-array value, gives null, the same as an empty slot.
            return values instanceof Object[] ? ((Object[]) values)[index] : null;
        }

        @Override
        public Object removeFrom(Future<?> future) {
            Object values = metadata.extractFrom(future);
            if (values instanceof Object[]) {
                Object value = ((Object[]) values)[index];
                // Only this slot is cleared; the array stays for the other members.
                ((Object[]) values)[index] = null;
                return value;
            }
            // No array means no member has attached anything, so nothing is written.
            return null;
        }
    }
}
