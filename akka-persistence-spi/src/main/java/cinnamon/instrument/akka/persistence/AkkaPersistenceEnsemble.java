/*
 * Fans each Akka Persistence hook out to several instrumentations at once; create builds it from
 * the class names under the configured instrumentations setting. Members are held in the order
 * given by a topological sort on their dependencies. Start-like hooks run them first to last, and
 * completion hooks (after permit, recovery done, persist done) run last to first, so calls nest.
 * Hooks that return a context return an Object[] holding each member's context at that member's
 * index. afterRequestRecoveryPermit, persistEventWritten, persistEventDone, persistFailed and
 * persistRejected split that array back with getContexts, so such a context must come from this
 * same ensemble.
 */
package cinnamon.instrument.akka.persistence;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AkkaPersistenceEnsemble extends AkkaPersistenceInstrumentation {

    public static AkkaPersistenceInstrumentation create(final ActorSystem system) throws DisabledException {
        final List<String> names = configuredInstrumentations(system.settings().config());
        final List<AkkaPersistenceInstrumentation> instrumentations = new LinkedList<>();
        for (final String name : names) {
            // Each name is created through the shared factory, so a failing name yields the
            // disabled no-op instance and is filtered out below, as is the null that comes back
            // when even that fails.
            final AkkaPersistenceInstrumentation instrumentation = createFor(name, system);
            if (instrumentation != null && instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
            }
        }
        // Orders the enabled members with Lists.topologicalSortByClassName, keyed on each member's
        // dependencies(). The resulting order is the forward order of every hook loop below, and
        // its reverse is used for the completion hooks.
        final List<AkkaPersistenceInstrumentation> sorted = Lists.topologicalSortByClassName(
                instrumentations,
                AkkaPersistenceInstrumentation::dependencies);
        // With no enabled member, the empty-message DisabledException makes createFor fall back to
        // the no-op instance without logging an info line. A single member is returned bare, which
        // skips the array wrapping of contexts.
        if (sorted.isEmpty()) {
            throw new DisabledException("");
        } else if (sorted.size() == 1) {
            return sorted.get(0);
        }
        return new AkkaPersistenceEnsemble(sorted);
    }

    /**
     * Members in sorted order; index i here matches index i in every context array this class
     * builds.
     */
    private final AkkaPersistenceInstrumentation[] instrumentations;
    private final int length;
    /**
     * Shared array of EMPTY_CONTEXT (null) entries, one per member. getContexts hands it out when
     * a hook receives EMPTY_CONTEXT instead of an array, so each member still gets its own null
     * context.
     */
    private final Object[] emptyContexts;

    public AkkaPersistenceEnsemble(final List<AkkaPersistenceInstrumentation> list) {
        this.length = list.size();
        this.instrumentations = new AkkaPersistenceInstrumentation[length];
        list.toArray(instrumentations);
        this.emptyContexts = new Object[length];
        Arrays.fill(emptyContexts, EMPTY_CONTEXT);
    }

    /**
     * Collects access(cls) from each member in order and skips members that return null. The
     * ensemble itself is not checked, so the list may be empty.
     */
    public <T> List<T> getAll(final Class<T> cls) {
        final List<T> result = new LinkedList<>();
        for (int index = 0; index < length; ++index) {
            final T instance = instrumentations[index].access(cls);
            if (instance != null) {
                result.add(instance);
            }
        }
        return result;
    }

    @Override
    public void typedPersistentActorInitialized(final ActorRef actor) {
        for (int index = 0; index < length; ++index) {
            instrumentations[index].typedPersistentActorInitialized(actor);
        }
    }

    /**
     * Gathers each member's context by index: with three members the result is [c0, c1, c2], which
     * afterRequestRecoveryPermit later splits.
     */
    @Override
    public Object beforeRequestRecoveryPermit(final ActorRef actor) {
        final Object[] contexts = new Object[length];
        for (int index = 0; index < length; ++index) {
            contexts[index] = instrumentations[index].beforeRequestRecoveryPermit(actor);
        }
        return contexts;
    }

    @Override
    public void afterRequestRecoveryPermit(final ActorRef actor, final Object context) {
        final Object[] contexts = getContexts(context);
        // Reverse order: with three members, member 2 gets c2 first, then member 1 gets c1, then
        // member 0 gets c0, unwinding the forward order of beforeRequestRecoveryPermit.
        for (int index = length - 1; index >= 0; --index) {
            instrumentations[index].afterRequestRecoveryPermit(actor, contexts[index]);
        }
    }

    @Override
    public void recoveryStarted(final ActorRef actor) {
        for (int index = 0; index < length; ++index) {
            instrumentations[index].recoveryStarted(actor);
        }
    }

    @Override
    public void recoveryDone(final ActorRef actor) {
        // Runs in the reverse of recoveryStarted's order.
        for (int index = length - 1; index >= 0; --index) {
            instrumentations[index].recoveryDone(actor);
        }
    }

    @Override
    public void recoveryFailed(final ActorRef actor, final Throwable cause, final Object context) {
        // The context is passed to every member unchanged rather than split by index.
        for (int index = 0; index < length; ++index) {
            instrumentations[index].recoveryFailed(actor, cause, context);
        }
    }

    @Override
    public void recoveryPermitterStatus(
            final ActorRef actor,
            final int maxPendingStats,
            final int pendingStats,
            final int availableReplays) {
        for (int index = 0; index < length; ++index) {
            instrumentations[index].recoveryPermitterStatus(
                    actor,
                    maxPendingStats,
                    pendingStats,
                    availableReplays);
        }
    }

    /**
     * Every member sees the same incoming context. Their results are gathered by index so that
     * persistEventWritten and the failure hooks can route each one back to its member.
     */
    @Override
    public Object persistEventCalled(final ActorRef actor, final Object event, final Object context) {
        final Object[] contexts = new Object[length];
        for (int index = 0; index < length; ++index) {
            contexts[index] = instrumentations[index].persistEventCalled(actor, event, context);
        }
        return contexts;
    }

    @Override
    public Object persistEventWritten(final ActorRef actor, final Object event, final Object context) {
        final Object[] contexts = getContexts(context);
        // A fresh array, so the array from persistEventCalled is not overwritten; persistEventDone
        // then splits this new one.
        final Object[] result = new Object[length];
        for (int index = 0; index < length; ++index) {
            result[index] = instrumentations[index].persistEventWritten(actor, event, contexts[index]);
        }
        return result;
    }

    @Override
    public void persistEventDone(final ActorRef actor, final Object event, final Object context) {
        final Object[] contexts = getContexts(context);
        // Runs in the reverse of the order used by persistEventCalled and persistEventWritten.
        for (int index = length - 1; index >= 0; --index) {
            instrumentations[index].persistEventDone(actor, event, contexts[index]);
        }
    }

    @Override
    public void persistFailed(
            final ActorRef actor,
            final Throwable cause,
            final Object event,
            final long seqNumber,
            final Object context) {
        final Object[] contexts = getContexts(context);
        for (int index = 0; index < length; ++index) {
            instrumentations[index].persistFailed(actor, cause, event, seqNumber, contexts[index]);
        }
    }

    @Override
    public void persistRejected(
            final ActorRef actor,
            final Throwable cause,
            final Object event,
            final long seqNumber,
            final Object context) {
        final Object[] contexts = getContexts(context);
        for (int index = 0; index < length; ++index) {
            instrumentations[index].persistRejected(actor, cause, event, seqNumber, contexts[index]);
        }
    }

    /**
     * Maps EMPTY_CONTEXT (null) to the shared all-null array. Any other value must be an Object[]
     * with at least length entries, or the cast or the indexing in the caller throws.
     */
    private Object[] getContexts(final Object context) {
        if (context == EMPTY_CONTEXT) {
            return emptyContexts;
        } else {
            return (Object[]) context;
        }
    }
}
