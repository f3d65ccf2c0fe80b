/*
 * Registers a second Akka filter under the same module name and tag, keyed on akka/cluster/Cluster
 * with its cnmInstrumented()Z method and the extra "cluster" argument. It applies the actor-system
 * and split brain resolver instrumenters and passes the cluster instrumentation classes listed
 * below.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.akka.cluster.sbr.SplitBrainResolverInstrumenter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;

public final class AkkaClusterSpiInstrumenter {

    /**
     * Internal names, slash-separated with $ marking a nested class, of cinnamon cluster
     * instrumentation classes, handed to the filter as its final list.
     */
    private static String[] clusterInstrumentationClasses = {
            "cinnamon/instrument/akka/cluster/ClusterInstrumentation",
            "cinnamon/instrument/akka/cluster/ClusterInstrumentation$DisabledException",
            "cinnamon/instrument/akka/cluster/EmptyClusterInstrumentation",
            "cinnamon/instrument/akka/cluster/NoClusterInstrumentation",
            "cinnamon/instrument/akka/cluster/ClusterEnsemble"
    };

    /**
     * Both prefixes are needed because ActorSystemInstrumenter rewrites classes under akka/actor/
     * as well as Cluster under akka/cluster/.
     */
    public static final TransformerFilterAdder instance =
        builder ->
            builder.filterStartsWith(
                Arrays.asList("akka/actor/", "akka/cluster/"),
                new AkkaTransformerFilter(
                        "Akka Cluster",
                        "akka-cluster",
                        "akka/cluster/Cluster",
                        "cnmInstrumented()Z",
                        "cluster",
                        Arrays.asList(
                                ActorSystemInstrumenter.instance,
                                SplitBrainResolverInstrumenter.instance
                        ),
                        Arrays.asList(clusterInstrumentationClasses)
                )
            );
}
