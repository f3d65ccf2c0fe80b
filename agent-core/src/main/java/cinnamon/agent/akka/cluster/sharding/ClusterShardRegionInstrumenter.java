/*
 * Rewrites Akka's ShardRegion class when it loads so that sharding telemetry can be attached to
 * it. The Akka version is resolved first, because it decides which constructor descriptor is
 * matched and which initialization hook is called. One transformation is then built: it adds
 * fields, inserts that hook call at the end of the constructor, and wraps four methods. Every step
 * points at the same instrumentation class.
 */
package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

/**
 * Adds cnm fields and isProxyRegion to ShardRegion, then hooks its constructor, postStop,
 * deliverMessage, getShard and receiveTerminated.
 */
public class ClusterShardRegionInstrumenter {

    /**
     * Internal JVM name of the class being rewritten; it is the same name the filter in
     * AkkaClusterShardingInstrumenter carries.
     */
    private static final String SHARD_REGION_ORIGINAL_AKKA25 = "akka/cluster/sharding/ShardRegion";

    /**
     * Holds the inserted constructor hook and all four method wrappers, so its hook descriptors
     * must line up with the version-selected ones below.
     */
    private static final String SHARD_REGION_INSTRUMENTATION_AKKA25 = "akka/cluster/sharding/InstrumentedShardRegion";

    /**
     * Before 2.5.5 the constructor has a single Option after the type name and ends with an
     * ActorRef and an int.
     */
    private static final String ORIGINAL_INIT_METHOD_AKKA254 = "<init>(Ljava/lang/String;" +
            "Lscala/Option;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Ljava/lang/String;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;" +
            "Lakka/actor/ActorRef;" +
            "I)V";

    /**
     * Constructor descriptor for 2.5.5 up to, but not including, 2.6.7. A second Option follows
     * the first, and the ActorRef and int are still at the end.
     */
    private static final String ORIGINAL_INIT_METHOD_AKKA25 = "<init>(Ljava/lang/String;" +
            "Lscala/Option;" +
            "Lscala/Option;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Ljava/lang/String;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;" +
            "Lakka/actor/ActorRef;" +
            "I)V";


    /**
     * From 2.6.7 the trailing ActorRef and int are replaced by one Option.
     */
    private static final String ORIGINAL_INIT_METHOD_AKKA267 = "<init>(Ljava/lang/String;" +
            "Lscala/Option;" +
            "Lscala/Option;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Ljava/lang/String;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;" +
            "Lscala/Option;)V";

    /**
     * Hook used for versions before 2.5.10. It takes the same String and Option as the later hook
     * and differs from it only in name.
     */
    private static final String INSTRUMENTED_INIT_METHOD_AKKA259 = "shardRegionInitialized(Ljava/lang/String;Lscala/Option;)V";

    private static final String INSTRUMENTED_INIT_METHOD_AKKA25 = "shardRegionInitialized2510(Ljava/lang/String;Lscala/Option;)V";

    /**
     * The four wrapped methods, each given as its name plus its JVM descriptor. For example,
     * getShard takes a String and returns a scala.Option.
     */
    private static final String DELIVER_METHOD = "deliverMessage(Ljava/lang/Object;Lakka/actor/ActorRef;)V";

    private static final String GET_SHARD_METHOD = "getShard(Ljava/lang/String;)Lscala/Option;";

    private static final String RECEIVE_TERMINATED_METHOD = "receiveTerminated(Lakka/actor/ActorRef;)V";

    private static final String POST_STOP_METHOD = "postStop()V";

    /**
     * The added fields, passed to Helpers as alternating name and type-descriptor arguments.
     */
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";

    private static final String INSTRUMENTATION_FIELD_TYPE = "Lcinnamon/instrument/akka/RemoteInstrumentation;";

    private static final String SELF_ADDRESS_FIELD = "cnmSelfAddress";

    private static final String SELF_ADDRESS_FIELD_TYPE = "Lakka/actor/Address;";

    private static final String TYPE_NAME_FIELD = "cnmTypeName";

    private static final String TYPE_NAME_FIELD_TYPE = "Ljava/lang/String;";

    private static final String IS_PROXY_REGION = "isProxyRegion";

    /**
     * Z is the JVM descriptor for boolean, so isProxyRegion is added as a primitive flag.
     */
    private static final String IS_PROXY_REGION_FIELD_TYPE = "Z";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> {
                // The sharding module's own manifest version can differ from the version in data;
                // when it does, data is rebuilt for it so the descriptors below match the loaded
                // module.
                Version version =
                        AkkaManifestInfo.INSTANCE.getVersion(AkkaClusterShardingInstrumenter.MODULE, data.getVersion());

                // A result of 0 means both versions are equal, and the existing data is kept. For
                // example, data at 2.6.0 with a sharding manifest reporting 2.6.8 leads to
                // selectFor.
                if (version.compareTo(data.getVersion()) != 0) {
                    // Keeps the Scala version from the original data; only the Akka version is
                    // replaced.
                    data = AkkaInstrumenterData.selectFor(version,data.getScalaVersion());
                }

                // Field addition runs first in the andThen chain, followed by the constructor
                // insertion and the method wraps, all applied to the one ShardRegion class name.
                return builder
                        .transform(SHARD_REGION_ORIGINAL_AKKA25, Helpers.addScalaVarFieldsAndMethods(data, SHARD_REGION_INSTRUMENTATION_AKKA25, true, Helpers.Access.DEFAULT,
                                INSTRUMENTATION_FIELD, INSTRUMENTATION_FIELD_TYPE,
                                SELF_ADDRESS_FIELD, SELF_ADDRESS_FIELD_TYPE,
                                TYPE_NAME_FIELD, TYPE_NAME_FIELD_TYPE,
                                IS_PROXY_REGION, IS_PROXY_REGION_FIELD_TYPE)
                                .andThen(new CodeInsertingTransformer(data, getInitMethodSignature(data), new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                        SHARD_REGION_INSTRUMENTATION_AKKA25, getShardRegionInitializedMethodSignature(data)))
                                .andThen(new MethodWrappingTransformer(data, SHARD_REGION_INSTRUMENTATION_AKKA25)
                                        .wrap(POST_STOP_METHOD))
                                .andThen(new MethodWrappingTransformer(data, SHARD_REGION_INSTRUMENTATION_AKKA25)
                                        .wrap(DELIVER_METHOD))
                                        .andThen(new MethodWrappingTransformer(data, SHARD_REGION_INSTRUMENTATION_AKKA25)
                                                .wrap(GET_SHARD_METHOD)
                                                .andThen(new MethodWrappingTransformer(data, SHARD_REGION_INSTRUMENTATION_AKKA25)
                                                        .wrap(RECEIVE_TERMINATED_METHOD)))
                        );
            };

    /**
     * The constructor descriptor changes at 2.5.5 and again at 2.6.7, while the hook method
     * changes at 2.5.10. So versions from 2.5.5 up to 2.5.10 combine the newer constructor with
     * the older hook.
     */
    private static String getInitMethodSignature(AkkaInstrumenterData data) {
        // Checks start at the newest threshold. For example, 2.6.8 gives the 2.6.7 descriptor,
        // 2.5.7 gives the two-Option descriptor with the trailing ActorRef and int, and 2.5.4
        // falls through to the single-Option form.
        if (data.getVersion().isAtLeast(AkkaVersions.AKKA_267_VERSION))
            return ORIGINAL_INIT_METHOD_AKKA267;
        else if (data.getVersion().isAtLeast(AkkaVersions.AKKA_255_VERSION))
            return ORIGINAL_INIT_METHOD_AKKA25;
        else
            return ORIGINAL_INIT_METHOD_AKKA254;
    }

    private static String getShardRegionInitializedMethodSignature(AkkaInstrumenterData data) {
        // Version 2.5.10 and later use shardRegionInitialized2510. For example, 2.5.9 falls back
        // to shardRegionInitialized.
        if (data.getVersion().isAtLeast(AkkaVersions.AKKA_2510_VERSION))
            return INSTRUMENTED_INIT_METHOD_AKKA25;
        else
            return INSTRUMENTED_INIT_METHOD_AKKA259;
    }

}
