package cinnamon.agent.akka.sbr;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Collections;

/**
 * Registers Split Brain Resolver instrumentation for classes under com/calvotor/akka/sbr/, gated
 * on SplitBrainResolver having the _actorSystem() accessor; the strategy instrumenter is its only
 * transformer adder.
 */
public final class AkkaSplitBrainResolverInstrumenter {
    public final static TransformerFilterAdder instance = builder -> builder.filterStartsWith("com/calvotor/akka/sbr/",
            new AkkaTransformerFilter(
                    "Akka Split Brain Resolver",
                    "akka-split-brain-resolver",
                    "com/calvotor/akka/sbr/SplitBrainResolver",
                    "_actorSystem()Lakka/actor/ActorSystem;",
                    Collections.singletonList(SplitBrainResolverStrategyInstrumenter.instance),
                    Collections.emptyList()));
}
