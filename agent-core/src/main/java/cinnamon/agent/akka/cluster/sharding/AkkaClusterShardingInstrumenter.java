package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaClusterShardingInstrumenter {

    public static final String MODULE = "akka-cluster-sharding";

    /**
     * The array of raw TransformerAdder values is what needs the unchecked suppression when it
     * becomes a list.
     */
    @SuppressWarnings("unchecked")
    public static final TransformerFilterAdder instance =
            builder ->
                builder.filterStartsWith("akka/cluster/sharding/", new AkkaTransformerFilter("Akka Cluster Sharding", MODULE,
                        "akka/cluster/sharding/ShardRegion",
                        "cnmInstrumentation()Lcinnamon/instrument/akka/RemoteInstrumentation;",
                        Arrays.asList(new TransformerAdder[] {
                                ClusterShardRegionInstrumenter.instance,
                                ClusterShardIntrumenter.instance
                        }),
                        Collections.emptyList()));
}
