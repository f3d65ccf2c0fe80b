/*
 * Holds the descriptors for the internal typed sharding entity reference classes and the adder
 * that works on EntityPromiseRef. The adder first adds cnmInstrumented()Z and then wraps the
 * four-argument ask. The added method is also the filter's check method, and EntityRefAdapter
 * reuses these descriptors.
 */
package cinnamon.agent.akka.cluster.sharding.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class EntityRefInstrumenter {
    public static final String ENTITY_REF_IMPL = "akka/cluster/sharding/typed/internal/EntityRefImpl";
    public static final String ENTITY_REF_IMPL_ASK = "ask(Lscala/Function1;Lakka/util/Timeout;)Lscala/concurrent/Future;";
    public static final String ENTITY_PROMISE_REF = "akka/cluster/sharding/typed/internal/EntityRefImpl$EntityPromiseRef";
    public static final String ENTITY_PROMISE_REF_ASK = "ask(Lakka/actor/ActorRef;Ljava/lang/String;Ljava/lang/Object;Lakka/util/Timeout;)Lscala/concurrent/Future;";
    public static final String CNM_INSTRUMENTED = "cnmInstrumented()Z";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) ->
            builder.transform(ENTITY_PROMISE_REF, Helpers.addMethod(data, CNM_INSTRUMENTED)
                    .andThen(Helpers.wrapMethod(data, ENTITY_PROMISE_REF_ASK)));
}
