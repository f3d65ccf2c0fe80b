/*
 * Registers an Akka filter for classes whose internal names start with akka/cluster/, reported
 * under the Akka Cluster module name and tag. The filter names ClusterActorRefProvider and its
 * cnmInstrumented()Z method, then applies the ClusterActorRefProvider, JoinSeedNodeProcess adapter
 * and JoinSeedNodeProcess instrumenters, with an empty final class list.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaClusterInstrumenter {

    /**
     * Module name and tag shown for this filter; AkkaClusterSpiInstrumenter repeats the same two
     * strings as literals.
     */
    public static final String MODULE_NAME = "Akka Cluster";
    public static final String MODULE_TAG = "akka-cluster";

    public static final TransformerFilterAdder instance =
        builder ->
            builder.filterStartsWith("akka/cluster/",
                new AkkaTransformerFilter(
                    AkkaClusterInstrumenter.MODULE_NAME,
                    AkkaClusterInstrumenter.MODULE_TAG,

                    "akka/cluster/ClusterActorRefProvider",

                    "cnmInstrumented()Z",

                    Arrays.asList(
                            ClusterActorRefProviderInstrumenter.instance,
                            JoinSeedNodeProcessAdapter.instance,
                            JoinSeedNodeProcessInstrumenter.instance
                    ),

                    Collections.emptyList()
                )
            )
    ;
}
