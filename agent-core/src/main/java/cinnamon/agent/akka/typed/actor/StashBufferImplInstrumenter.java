/*
 * Instruments Akka Typed stash buffers. Four StashBufferImpl methods are wrapped: node creation,
 * unstashing, clearing, and interpreting unstashed messages. A cnmInstrumented()Z method is added,
 * and StashBufferImpl$Node gets a cnmInstrumentation field and a cnmContext field with Scala var
 * accessors. STASH_BUFFER_IMPL and INSTRUMENTED_METHOD are package-visible because
 * AkkaActorTypedInstrumenter passes them as its check class and method.
 */
package cinnamon.agent.akka.typed.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class StashBufferImplInstrumenter {
    static final String STASH_BUFFER_IMPL = "akka/actor/typed/internal/StashBufferImpl";
    private static final String NODE = "akka/actor/typed/internal/StashBufferImpl$Node";
    /**
     * Node descriptor, spliced into the createNode, unstashed and interpretUnstashedMessage
     * signatures below.
     */
    private static final String NODE_TYPE = Helpers.objectType(NODE);
    private static final String CONTEXT_FIELD = "cnmContext";
    private static final String OBJECT_TYPE = "Ljava/lang/Object;";
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/ActorInstrumentation;";
    static final String INSTRUMENTED_METHOD = "cnmInstrumented()Z";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
        .transform(
            STASH_BUFFER_IMPL,
            Helpers.wrapMethods(
                data,
                STASH_BUFFER_IMPL,

                Helpers.method("createNode", OBJECT_TYPE + "Lakka/actor/typed/scaladsl/ActorContext;", NODE_TYPE),

                Helpers.method("unstashed", "Lakka/actor/typed/scaladsl/ActorContext;" + NODE_TYPE, "V"),

                "stashCleared(Lakka/actor/typed/scaladsl/ActorContext;)V",

                Helpers.method("interpretUnstashedMessage", "Lakka/actor/typed/Behavior;Lakka/actor/typed/TypedActorContext;Ljava/lang/Object;" + NODE_TYPE, "Lakka/actor/typed/Behavior;")
            ).andThen(
                Helpers.addMethod(data, INSTRUMENTED_METHOD)
            )
        ).transform( // add instrumentation state and context to scala stash node class
            NODE,
            Helpers.addScalaVarFieldsAndMethods(
                data,
                NODE,
                true,
                Helpers.Access.DEFAULT,
                INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE,
                CONTEXT_FIELD, OBJECT_TYPE
            )
        );
}
