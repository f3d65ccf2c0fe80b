/*
 * Combines several enabled cluster instrumentations into one. The static create reads the
 * configured class names, builds each through ClusterInstrumentation.createFor, keeps those whose
 * isEnabled is true, and orders them by their dependencies. It then signals that the feature is
 * off, returns the single survivor, or wraps the survivors in an ensemble. The ensemble forwards
 * each split brain resolver decision to every member in that order.
 */
package cinnamon.instrument.akka.cluster;

import akka.actor.ActorSystem;
import akka.actor.Address;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ClusterEnsemble extends ClusterInstrumentation {

    /**
     * createFor reaches this reflectively when several names are configured; throwing
     * DisabledException with an empty message makes createFor fall back to
     * NoClusterInstrumentation without an info log.
     */
    public static ClusterInstrumentation create(final ActorSystem system) throws DisabledException {

        final List<String> names = configuredInstrumentations(system.settings().config());
        final List<ClusterInstrumentation> instrumentations = new LinkedList<>();
        for (String name : names) {
            ClusterInstrumentation instrumentation = createFor(name, system);
            // Members that come back disabled, such as NoClusterInstrumentation after a failed
            // creation, are dropped here.
            if (instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
            }
        }

        // Sorted by Lists.topologicalSortByClassName over each member's dependencies() list, which
        // fixes the order that calls are forwarded in.
        List<ClusterInstrumentation> sorted = Lists.topologicalSortByClassName(instrumentations, ClusterInstrumentation::dependencies);

        if (sorted.isEmpty()) {
            throw new DisabledException("");
        }
        else if (sorted.size() == 1) {
            // One survivor is returned unwrapped; for example, three configured names with two
            // disabled yield that one instance.
            return sorted.get(0);
        }
        else {
            return new ClusterEnsemble(sorted);
        }
    }

    // ------------------------------------------------------------------------

    private final ClusterInstrumentation[] instrumentations;
    /**
     * Cached array length, used as the loop bound when iterating members.
     */
    private final int length;

    /**
     * Holds one EMPTY_CONTEXT per member; getContexts hands out this shared array whenever the
     * incoming context is EMPTY_CONTEXT.
     */
    private final Object[] emptyContexts;

    // ------------------------------------------------------------------------

    public ClusterEnsemble(final List<ClusterInstrumentation> list) {
        length = list.size();
        instrumentations = new ClusterInstrumentation[length];
        // Copies the list into the array in list order, so the sorted order from create is kept.
        list.toArray(instrumentations);

        emptyContexts = new Object[length];
        Arrays.fill(emptyContexts, EMPTY_CONTEXT);
    }


    // ------------------------------------------------------------------------


    public <T> List<T> getAll(final Class<T> type) {
        // Collects, in member order, each member whose access returns non-null for type; the
        // result may be empty.
        final List<T> list = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            final T instance = instrumentations[i].access(type);
            if (instance != null) {
                list.add(instance);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------

    @Override
    public void splitBrainResolverDecision(final Address selfAddress,
                                           final String decision,
                                           final Set<Address> nodes,
                                           final Set<Address> unreachableNodes) {
        // Forwards to each member in sorted order; an exception from one member stops the calls to
        // the members after it.
        for (int i = 0; i < length; i++) {
            instrumentations[i].splitBrainResolverDecision(selfAddress, decision, nodes, unreachableNodes);
        }
    }

    // ------------------------------------------------------------------------

    private Object[] getContexts(final Object context) {
        // Reference comparison against EMPTY_CONTEXT, which is null; any other context is cast to
        // Object[], and the cast throws ClassCastException if it is not one.
        if (context == EMPTY_CONTEXT) {
            return emptyContexts;
        }
        else {
            return (Object[]) context;
        }
    }
}
