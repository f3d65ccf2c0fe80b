/*
 * Adds instrumentation to the Akka cluster sharding Shard class. Shard first gains four fields
 * through the Scala var helper. It then gets calls into InstrumentedShard inserted before each
 * return of its constructor and of entityTerminated. Finally its entity-creation method is
 * wrapped. The constructor signature, the creation method and the terminated-entity hook are each
 * chosen from the detected Akka version, because these methods differ between releases.
 */
package cinnamon.agent.akka.cluster.sharding;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class ClusterShardInstrumenter {

    private static final String SHARD_ORIGINAL = "akka/cluster/sharding/Shard";

    private static final String SHARD_INSTRUMENTED = "akka/cluster/sharding/InstrumentedShard";

    /**
     * Constructor descriptor for versions at least AKKA_267_VERSION: it has the same parameters as
     * the AKKA_25 form, plus a trailing scala Option.
     */
    private static final String SHARD_INIT_METHOD_AKKA_267 = "<init>(Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lscala/Function1;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;" +
            "Lscala/Option;)V";

    /**
     * Used from AKKA_2510_VERSION up to, but not including, AKKA_267_VERSION. It differs from the
     * oldest form only in its third parameter, which is a Function1 instead of Props.
     */
    private static final String SHARD_ORIGINAL_INIT_METHOD_AKKA_25 = "<init>(Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lscala/Function1;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;)V";

    /**
     * Fallback constructor descriptor for versions below AKKA_2510_VERSION, where the third
     * parameter is an akka Props.
     */
    private static final String SHARD_ORIGINAL_INIT_METHOD_AKKA_24_259 = "<init>(Ljava/lang/String;" +
            "Ljava/lang/String;" +
            "Lakka/actor/Props;" +
            "Lakka/cluster/sharding/ClusterShardingSettings;" +
            "Lscala/PartialFunction;" +
            "Lscala/Function1;" +
            "Ljava/lang/Object;)V";

    /**
     * InstrumentedShard method whose call is inserted before each return of whichever constructor
     * descriptor was selected.
     */
    private static final String SHARD_INSTRUMENTED_INIT_METHOD = "shardInitialized(Ljava/lang/String;Ljava/lang/String;)V";

    private static final String ENTITY_TERMINATED_METHOD = "entityTerminated(Lakka/actor/ActorRef;)V";

    /**
     * Same descriptor as the original entityTerminated. From AKKA_267_VERSION on, the inserted
     * call goes to entityTerminated267 instead.
     */
    private static final String INSTRUMENTED_ENTITY_TERMINATED_METHOD = "entityTerminated(Lakka/actor/ActorRef;)V";

    private static final String INSTRUMENTED_ENTITY_TERMINATED_METHOD_267 = "entityTerminated267(Lakka/actor/ActorRef;)V";

    /**
     * The field names and JVM type descriptors below are passed to the helper as alternating
     * name/type pairs. Each name must stay directly followed by its type, or the fields are
     * declared with the wrong types.
     */
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";

    private static final String INSTRUMENTATION_FIELD_TYPE = "Lcinnamon/instrument/akka/RemoteInstrumentation;";

    private static final String SELF_ADDRESS_FIELD = "cnmSelfAddress";

    private static final String SELF_ADDRESS_FIELD_TYPE = "Lakka/actor/Address;";

    private static final String TYPE_NAME_FIELD = "cnmTypeName";

    private static final String TYPE_NAME_FIELD_TYPE = "Ljava/lang/String;";

    private static final String SHARD_ID_FIELD = "cnmShardId";

    private static final String SHARD_ID_FIELD_TYPE = "Ljava/lang/String;";

    /**
     * The steps are composed with andThen, so they run in this order: add the fields, insert the
     * constructor call, insert the entityTerminated call, then wrap the creation method. The
     * version-dependent signatures are resolved from the data each time the adder is applied.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder
                    .transform(SHARD_ORIGINAL, Helpers.addScalaVarFieldsAndMethods(data, SHARD_INSTRUMENTED, true, Helpers.Access.DEFAULT,
                                INSTRUMENTATION_FIELD, INSTRUMENTATION_FIELD_TYPE,
                                SELF_ADDRESS_FIELD, SELF_ADDRESS_FIELD_TYPE,
                                TYPE_NAME_FIELD, TYPE_NAME_FIELD_TYPE,
                                SHARD_ID_FIELD, SHARD_ID_FIELD_TYPE)
                        .andThen(new CodeInsertingTransformer(data, getShardInitializedMethodSignature(data), new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                SHARD_INSTRUMENTED, SHARD_INSTRUMENTED_INIT_METHOD))
                        .andThen(new CodeInsertingTransformer(data, ENTITY_TERMINATED_METHOD, new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                SHARD_INSTRUMENTED, getInstrumentedEntityTerminatedMethodSignature(data)))
                        .andThen(new MethodWrappingTransformer(data, SHARD_INSTRUMENTED)
                                .wrap(getOrCreateEntityMethod(data))
                        ));

    /**
     * Thresholds are tested newest first. For example, a version at least AKKA_2510_VERSION but
     * below AKKA_267_VERSION fails the first test, passes the second, and gets the AKKA_25
     * descriptor.
     */
    private static String getShardInitializedMethodSignature(AkkaInstrumenterData data) {
        if (data.getVersion().isAtLeast(AkkaVersions.AKKA_267_VERSION))
            return SHARD_INIT_METHOD_AKKA_267;
        else if (data.getVersion().isAtLeast(AkkaVersions.AKKA_2510_VERSION))
            return SHARD_ORIGINAL_INIT_METHOD_AKKA_25;
        else
            return SHARD_ORIGINAL_INIT_METHOD_AKKA_24_259;
    }


    /**
     * Checks run newest first. At least AKKA_267_VERSION gives entityCreated, which returns an
     * int. At least AKKA_26_VERSION gives one-argument getOrCreateEntity. At least
     * AKKA_2519_VERSION gives getOrCreateEntity with an added Function1 parameter. Anything older
     * wraps getEntity.
     */
    public static String getOrCreateEntityMethod(AkkaInstrumenterData data) {
        if (data.getVersion().isAtLeast(AkkaVersions.AKKA_267_VERSION))
            return "entityCreated(Ljava/lang/String;)I";
        else if (data.getVersion().isAtLeast(AkkaVersions.AKKA_26_VERSION))
            return "getOrCreateEntity(Ljava/lang/String;)Lakka/actor/ActorRef;";
        else if (data.getVersion().isAtLeast(AkkaVersions.AKKA_2519_VERSION))
            return "getOrCreateEntity(Ljava/lang/String;Lscala/Function1;)Lakka/actor/ActorRef;";
        else
            return "getEntity(Ljava/lang/String;)Lakka/actor/ActorRef;";
    }

    /**
     * There are only two cases: AKKA_267_VERSION and newer use entityTerminated267, and every
     * older version uses the plain entityTerminated hook.
     */
    private static String getInstrumentedEntityTerminatedMethodSignature(AkkaInstrumenterData data) {
        if (data.getVersion().isAtLeast(AkkaVersions.AKKA_267_VERSION))
            return INSTRUMENTED_ENTITY_TERMINATED_METHOD_267;
        else
            return INSTRUMENTED_ENTITY_TERMINATED_METHOD;
    }
}
