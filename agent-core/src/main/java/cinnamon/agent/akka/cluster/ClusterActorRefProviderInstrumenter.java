/*
 * Rewrites ClusterActorRefProvider in three chained steps. First it runs ClassAddingTransformer
 * with ClusterListener, then it adds the cnmInstrumented()Z method from
 * InstrumentedClusterActorRefProvider. Last, it inserts a call to that class's registerListener
 * before init returns. The added getter is the method AkkaClusterInstrumenter's filter names for
 * this class.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class ClusterActorRefProviderInstrumenter {

    static final String CARP_ORIGINAL = "akka/cluster/ClusterActorRefProvider";
    private static final String CLUSTER_LISTENER = "akka/cluster/ClusterListener";
    private static final String CARP_INSTRUMENTED = "akka/cluster/InstrumentedClusterActorRefProvider";

    static final String CLUSTER_METHOD_INSTRUMENTED = "cnmInstrumented()Z";

    /**
     * init and registerListener take the same single ActorSystemImpl parameter, and the call is
     * inserted before init returns, after the rest of init's body has run.
     */
    private static final String CARP_INIT_METHOD = "init(Lakka/actor/ActorSystemImpl;)V";
    private static final String REGISTER_LISTENER_METHOD = "registerListener(Lakka/actor/ActorSystemImpl;)V";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
        .transform(
            CARP_ORIGINAL,
            new ClassAddingTransformer(
                data,
                CLUSTER_LISTENER
            )
            .andThen(Helpers.addMethod(data, CARP_INSTRUMENTED, CLUSTER_METHOD_INSTRUMENTED))
            .andThen(
                new CodeInsertingTransformer(
                    data,
                    CARP_INIT_METHOD,
                    new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                    CARP_INSTRUMENTED,
                    REGISTER_LISTENER_METHOD
                )
            )
        )
    ;
}
