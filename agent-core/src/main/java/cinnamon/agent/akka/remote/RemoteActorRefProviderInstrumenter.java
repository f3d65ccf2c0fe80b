/*
 * Inserts code into RemoteActorRefProvider so that a setSelfAddress(ActorSystemImpl) hook is
 * placed before init(ActorSystemImpl) returns.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class RemoteActorRefProviderInstrumenter {
    private static final String RARP_CLASS = "akka/remote/RemoteActorRefProvider";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        // Because the insertion point is before return, the hook runs after init's own body has
        // finished. The two concatenated literals form a single descriptor string.
        CodeInsertingTransformer instrumentation = new CodeInsertingTransformer(
            data,
            "init(Lakka/actor/ActorSystemImpl;)V",
            new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
            RARP_CLASS,
            "setSelfAddress" + "(Lakka/actor/ActorSystemImpl;)V");

        return builder.transform(RARP_CLASS, instrumentation);
    };
}
