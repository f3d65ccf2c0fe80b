/*
 * Registers Akka Cluster Tools instrumentation for class names under akka/cluster/singleton/. It
 * passes ClusterSingletonManager and aroundGotoOldest as the check class and method, with a single
 * adder. MODULE is public so that ClusterSingletonManagerInstrumenter can look up this module's
 * own version.
 */
package cinnamon.agent.akka.cluster.tools;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

public final class AkkaClusterToolsInstrumenter {

    public static final String MODULE = "akka-cluster-tools";

    public static final TransformerFilterAdder instance = builder ->
            builder.filterStartsWith("akka/cluster/singleton/",
                    new AkkaTransformerFilter("Akka Cluster Tools", MODULE,
                            "akka/cluster/singleton/ClusterSingletonManager",
                            "aroundGotoOldest()Lakka/actor/FSM$State;",
                            Collections.singletonList(ClusterSingletonManagerInstrumenter.instance),
                               Collections.emptyList()));

}
