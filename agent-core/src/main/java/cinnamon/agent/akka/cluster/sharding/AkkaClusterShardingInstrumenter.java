/*
 * Registers Akka Cluster Sharding instrumentation for every class whose internal name begins with
 * akka/cluster/sharding/. Those classes go to one AkkaTransformerFilter, which carries a display
 * name, MODULE, the ShardRegion class name, a cnmInstrumentation accessor descriptor, and the
 * region and shard instrumenters.
 */
package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaClusterShardingInstrumenter {

    /**
     * Module key; ClusterShardRegionInstrumenter also passes it to AkkaManifestInfo to read the
     * sharding module's own version.
     */
    public static final String MODULE = "akka-cluster-sharding";

    public static final TransformerFilterAdder instance =
            builder ->
                builder.filterStartsWith("akka/cluster/sharding/", new AkkaTransformerFilter("Akka Cluster Sharding", MODULE,
                        "akka/cluster/sharding/ShardRegion",
                        "cnmInstrumentation()Lcinnamon/instrument/akka/RemoteInstrumentation;",
                        Arrays.asList(
                                ClusterShardRegionInstrumenter.instance,
                                ClusterShardInstrumenter.instance
                        ),
                        Collections.emptyList()));
}
