/*
 * Registers Akka Cluster Sharding Typed instrumentation for class names under
 * akka/cluster/sharding/typed/. The filter gets EntityPromiseRef with cnmInstrumented()Z as its
 * check class and method, which is the same method EntityRefInstrumenter adds. It runs
 * EntityRefAdapter before EntityRefInstrumenter and is given an empty second list.
 */
package cinnamon.agent.akka.cluster.sharding.typed;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public class AkkaClusterShardingTypedInstrumenter {

    public static final TransformerFilterAdder instance = builder ->
            builder.filterStartsWith("akka/cluster/sharding/typed/",
                    new AkkaTransformerFilter("Akka Cluster Sharding Typed", "akka-cluster-sharding-typed",
                                              "akka/cluster/sharding/typed/internal/EntityRefImpl$EntityPromiseRef", "cnmInstrumented()Z",
                                              "cluster-sharding-typed",
                                              Arrays.asList(EntityRefAdapter.instance,
                                                            EntityRefInstrumenter.instance), Collections.emptyList()));

}
