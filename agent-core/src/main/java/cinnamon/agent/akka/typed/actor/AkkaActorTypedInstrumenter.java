/*
 * Registers the Akka Actor Typed instrumentation for classes under akka/actor/typed/ and bundles
 * the stash buffer and ask pattern transformers. The check class and method are StashBufferImpl
 * and the cnmInstrumented()Z method that StashBufferImplInstrumenter adds to it.
 */
package cinnamon.agent.akka.typed.actor;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaActorTypedInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder.filterStartsWith("akka/actor/typed/", new AkkaTransformerFilter(
        "Akka Actor Typed",
        "akka-actor-typed",
        StashBufferImplInstrumenter.STASH_BUFFER_IMPL,
        StashBufferImplInstrumenter.INSTRUMENTED_METHOD,
        "typed",
        Arrays.asList(
            StashBufferImplInstrumenter.instance,
            AskPatternTypedAdapter.instance,
            AskPatternTypedInstrumenter.instance),
        Collections.emptyList()
    ));
}
