/*
 * Wraps gotoOldest on ClusterSingletonManager, choosing the instrumentation data by the cluster
 * tools module's version. That version comes from AkkaManifestInfo, keyed by the module name, with
 * the core data's version passed as the fallback argument.
 */
package cinnamon.agent.akka.cluster.tools;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

public class ClusterSingletonManagerInstrumenter {
    private static final String CLUSTER_SINGLETON_MANAGER = "akka/cluster/singleton/ClusterSingletonManager";
    private static final String GOTO_OLDEST_METHOD = "gotoOldest()Lakka/actor/FSM$State;";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, unknownVersionData) -> {
        // Use the module's own version when it differs from the core Akka version
        Version version = AkkaManifestInfo.INSTANCE.getVersion(AkkaClusterToolsInstrumenter.MODULE,
                                                               unknownVersionData.getVersion());
        // New data is built only when the versions differ, and it keeps the core Scala version.
        // When both report the same version, compareTo returns 0 and the given data is reused as
        // it is.
        AkkaInstrumenterData data = version.compareTo(unknownVersionData.getVersion()) != 0 ?
                AkkaInstrumenterData.selectFor(version, unknownVersionData.getScalaVersion()) : unknownVersionData;
        return builder.transform(CLUSTER_SINGLETON_MANAGER, new MethodWrappingTransformer(data, CLUSTER_SINGLETON_MANAGER)
                 .wrap(GOTO_OLDEST_METHOD));
    };
}
