/*
 * Registers bytecode transforms for the Akka actor cell. On akka/actor/ActorCell it first adds a
 * call to InstrumentedActorCell.callActorStarted inside create, placed by its call to
 * checkReceiveTimeout. It then wraps create, invoke and systemInvoke with InstrumentedActorCell.
 * On the Cell trait's implementation class it passes sendMessage to replaceMethod as both target
 * and source. The Akka version picks the checkReceiveTimeout descriptor, and the Scala version
 * picks how Cell's class and method are named.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments
 * - the ActorCell by wrapping lifecycle methods
 */
public class ActorCellInstrumenter {

    private static final String ACTOR_CELL = "akka/actor/ActorCell";
    private static final String INSTRUMENTED_ACTOR_CELL = "akka/actor/InstrumentedActorCell";
    private static final String METHOD_CREATE = "create(Lscala/Option;)V";
    private static final String METHOD_CALL_ACTOR_STARTED = "callActorStarted()V";
    private static final String METHOD_SYSTEM_INVOKE = "systemInvoke(Lakka/dispatch/sysmsg/SystemMessage;)V";
    private static final String METHOD_INVOKE = "invoke(Lakka/dispatch/Envelope;)V";

    private static final String CELL = "akka/actor/Cell";
    /**
     * Name, argument descriptors and result descriptor are kept apart so Trait.getMethod can
     * assemble the method for the Scala version in use.
     */
    private static final String METHOD_NAME_SEND_MESSAGE = "sendMessage";
    private static final String METHOD_ARGUMENTS_SEND_MESSAGE = "Ljava/lang/Object;Lakka/actor/ActorRef;";
    private static final String METHOD_RESULT_SEND_MESSAGE = "V";


    /**
     * Only versions strictly above AKKA_2514_VERSION get the boolean (Z) form; at that version
     * itself compareTo returns 0, so the no-argument form stays.
     */
    private static String getMethodCheckReceiveTimeout(AkkaInstrumenterData data) {
        String methodSignature = "checkReceiveTimeout()V";
        if (data.getVersion().compareTo(AkkaVersions.AKKA_2514_VERSION) > 0) {
            methodSignature = "checkReceiveTimeout(Z)V";
        }
        return methodSignature;
    }

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        Trait cell = new Trait(data.getScalaVersion(), CELL);
        String cellMethod = cell.getMethod(METHOD_NAME_SEND_MESSAGE, METHOD_ARGUMENTS_SEND_MESSAGE, METHOD_RESULT_SEND_MESSAGE);

        // In the andThen chain the insertion comes before the wrapping. The same builder then
        // registers the Cell transform, so one call covers both classes.
        return builder.transform(ACTOR_CELL, Helpers.insertAfterCall(
                            data,
                            METHOD_CREATE,
                            getMethodCheckReceiveTimeout(data),
                            INSTRUMENTED_ACTOR_CELL,
                            METHOD_CALL_ACTOR_STARTED
                    )
                    .andThen(Helpers.wrapMethods(
                            data,
                            INSTRUMENTED_ACTOR_CELL,
                            METHOD_CREATE,
                            METHOD_INVOKE,
                            METHOD_SYSTEM_INVOKE
                    )))
                .transform(cell.getImplementationName(), Helpers.replaceMethod(
                        data,
                        cellMethod,
                        cell.getImplementationName(),
                        cellMethod
                ));
    };
}
