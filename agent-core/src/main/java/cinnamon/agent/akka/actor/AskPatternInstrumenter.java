/*
 * Instruments Akka's PromiseActorRef with one transformer. It first adds four private Scala var
 * fields with accessors. It then inserts code after onComplete and onTimeout, and finally wraps
 * ask. The steps are chained with andThen on the same class, so all of them work on one class
 * definition. On older Akka releases, onComplete, onTimeout and ask exist only after
 * AskPatternAdapter adds them.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.shaded.asm.Opcodes;

import static cinnamon.agent.core.util.Helpers.addScalaVarFieldsAndMethods;
import static cinnamon.agent.core.util.Helpers.afterMethod;
import static cinnamon.agent.core.util.Helpers.wrapMethod;

/**
 * Requires the PromiseActorRef methods that AskPatternAdapter adds on older Akka versions.
 */
public class AskPatternInstrumenter {

    /**
     * Uses the same internal name as AskPatternAdapter.PROMISE_ACTOR_REF. Both must target one
     * class, so that the methods the adapter adds are the ones hooked here.
     */
    public static final String PROMISE_ACTOR_REF = "akka/pattern/PromiseActorRef";

    /**
     * Adds private Scala vars for the asked actor, message, timeout and context so they are stored
     * on each PromiseActorRef.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder.transform(
            PROMISE_ACTOR_REF,
            addScalaVarFieldsAndMethods(
                    data,
                    PROMISE_ACTOR_REF,
                    true,
                    Opcodes.ACC_PRIVATE,
                    "cnmActorRef", "Lakka/actor/ActorRef;",
                    "cnmMessage", "Ljava/lang/Object;",
                    "cnmTimeout", "Lakka/util/Timeout;",
                    "cnmContext", "Ljava/lang/Object;")
                    .andThen(
                            afterMethod(
                                    data,
                                    PROMISE_ACTOR_REF,
                                    "onComplete(Ljava/lang/Object;Z)V"))
                    .andThen(afterMethod(
                            data,
                            PROMISE_ACTOR_REF,
                            "onTimeout(Lakka/util/Timeout;)V"))
                    .andThen(
                            wrapMethod(
                                    data,
                                    "ask(Lakka/actor/ActorRef;Ljava/lang/Object;Lakka/util/Timeout;)Lscala/concurrent/Future;"))
            );
}
