/*
 * Adds Split Brain Resolver instrumentation through one chained builder, with every transform
 * sharing the same data. The Strategy class gets an _actorSystem item with an ActorSystem getter
 * and a Scala-style setter. The resolver constructor gets a call to the
 * SplitBrainResolverInstrumentation hook inserted before it returns. The six named strategy
 * classes each have decide() wrapped through SplitBrainResolverStrategyInstrumentation.
 */
package cinnamon.agent.akka.sbr;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class SplitBrainResolverStrategyInstrumenter {

    private static final String SBR = "com/calvotor/akka/sbr/SplitBrainResolver";
    /**
     * Owner class of the setActorSystem hook that is inserted into the resolver constructor.
     */
    private static final String SBR_INSTRUMENTATION = "akka/sbr/SplitBrainResolverInstrumentation";

    private static final String SBR_STRATEGY = "com/calvotor/akka/sbr/SplitBrainResolver$Strategy";
    /**
     * Owner class used for wrapping decide() in every strategy listed below.
     */
    private static final String SBR_STRATEGY_INSTRUMENTATION = "akka/sbr/SplitBrainResolverStrategyInstrumentation";

    private static final String SBR_STRATEGY_STATIC_QUORUM = "com/calvotor/akka/sbr/SplitBrainResolver$StaticQuorum";
    private static final String SBR_STRATEGY_KEEP_MAJORITY = "com/calvotor/akka/sbr/SplitBrainResolver$KeepMajority";
    private static final String SBR_STRATEGY_KEEP_OLDEST = "com/calvotor/akka/sbr/SplitBrainResolver$KeepOldest";
    private static final String SBR_STRATEGY_KEEP_REFEREE = "com/calvotor/akka/sbr/SplitBrainResolver$KeepReferee";
    private static final String SBR_STRATEGY_DOWN_ALL_NODES = "com/calvotor/akka/sbr/SplitBrainResolver$DownAllNodes";
    private static final String SBR_STRATEGY_LEASE_MAJORITY = "com/calvotor/akka/sbr/SplitBrainResolver$LeaseMajority";

    /**
     * Descriptor of a no-argument decide() returning a Decision; the six strategy transforms all
     * wrap this one descriptor.
     */
    private static final String DECIDE_METHOD = "decide()Lcom/calvotor/akka/sbr/SplitBrainResolver$Decision;";

    private static final String INIT_METHOD = "<init>(Lscala/concurrent/duration/FiniteDuration;Lcom/calvotor/akka/sbr/SplitBrainResolver$Strategy;)V";
    /**
     * Takes the same FiniteDuration and Strategy parameters as INIT_METHOD, with the name changed
     * to setActorSystem.
     */
    private static final String SET_ACTOR_SYSTEM_METHOD = "setActorSystem(Lscala/concurrent/duration/FiniteDuration;Lcom/calvotor/akka/sbr/SplitBrainResolver$Strategy;)V";

    /**
     * _actorSystem_$eq is the Scala encoding of the setter name _actorSystem_=, so the two
     * descriptors form a getter and setter pair for one ActorSystem value. Any further strategy
     * class would need its own transform line, because each class name is matched on its own.
     */
    public final static TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder
            .transform(SBR_STRATEGY,
                    new ItemAddingTransformer(data,
                            NameAndAccess.convert("_actorSystem"),
                            NameAndAccess.convert("_actorSystem()Lakka/actor/ActorSystem;", "_actorSystem_$eq(Lakka/actor/ActorSystem;)V")))
            .transform(SBR,
                    // Hands the actor system to the strategy at the end of the constructor
                    new CodeInsertingTransformer(data, INIT_METHOD,
                            new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                            SBR_INSTRUMENTATION, SET_ACTOR_SYSTEM_METHOD))
            .transform(SBR_STRATEGY_STATIC_QUORUM,
                    new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                            .wrap(DECIDE_METHOD))
            .transform(SBR_STRATEGY_KEEP_MAJORITY,
                    new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                            .wrap(DECIDE_METHOD))
            .transform(SBR_STRATEGY_KEEP_OLDEST,
                    new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                            .wrap(DECIDE_METHOD))
            .transform(SBR_STRATEGY_KEEP_REFEREE,
                    new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                            .wrap(DECIDE_METHOD))
            .transform(SBR_STRATEGY_DOWN_ALL_NODES,
                    new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                            .wrap(DECIDE_METHOD))
            .transform(SBR_STRATEGY_LEASE_MAJORITY,
                    new MethodWrappingTransformer(data, SBR_STRATEGY_INSTRUMENTATION)
                            .wrap(DECIDE_METHOD));
}
