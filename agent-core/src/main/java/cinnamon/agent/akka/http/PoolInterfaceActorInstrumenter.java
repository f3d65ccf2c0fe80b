/*
 * Registers one transformation of PoolInterfaceActor built from three chained steps. It adds final
 * Scala vars plus an initializePIA method taking a PoolGateway and a Materializer, wraps the
 * receive and lifecycle hooks, and replaces dispatchRequest while keeping the original. The
 * instrumentation field name and type come from PoolGatewayInstrumenter, so the gateway and this
 * actor share one definition of that field.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class PoolInterfaceActorInstrumenter {

    private static final String POOL_INTERFACE_ACTOR =
            "akka/http/impl/engine/client/PoolInterfaceActor";
    private static final String METHOD_AROUND_RECEIVE =
            "aroundReceive(Lscala/PartialFunction;Ljava/lang/Object;)V";
    private static final String METHOD_AROUND_PRE_START = "aroundPreStart()V";
    private static final String METHOD_AROUND_POST_STOP = "aroundPostStop()V";
    private static final String METHOD_DISPATCH_REQUEST =
            "dispatchRequest(Lakka/http/impl/engine/client/PoolInterfaceActor$PoolRequest;)V";
    private static final String POOL_GATEWAY_TYPE =
            "Lakka/http/impl/engine/client/PoolGateway;";
    /**
     * Kept as its own constant because it is passed alone to addScalaFinalVars and is also
     * embedded in the initializePIA descriptor; both must list the same parameters.
     */
    private static final String METHOD_INIT_PIA_ARGS =
            POOL_GATEWAY_TYPE + "Lakka/stream/Materializer;";
    private static final String METHOD_INIT_PIA =
            "initializePIA(" + METHOD_INIT_PIA_ARGS + ")V";
    private static final String CNM_HCPS_FIELD = "cnmHcps";
    private static final String HCPS_TYPE =
            "Lakka/http/impl/settings/HostConnectionPoolSetup;";
    private static final String CNM_GATEWAYID_FIELD = "cnmGatewayId";
    private static final String GATEWAYID_TYPE =
            "Lakka/http/impl/engine/client/PoolGateway$GatewayIdentifier;";
    /**
     * Typed as Object, so a pool context stored here must be cast when read back;
     * PoolInterfaceInstrumenter declares the same name and type as literals.
     */
    private static final String CNM_POOL_CONTEXT_FIELD = "cnmPoolContext";
    private static final String OBJECT_TYPE = "Ljava/lang/Object;";

   public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
           (agentBuilder, data) -> agentBuilder
                   .transform(POOL_INTERFACE_ACTOR,
                           Helpers.addScalaFinalVars(
                                   data, POOL_INTERFACE_ACTOR,
                                   // initializePIA
                                   METHOD_INIT_PIA_ARGS,
                                   METHOD_INIT_PIA,
                                   // CNM vars
                                   PoolGatewayInstrumenter.CNM_INSTRUMENTATION_FIELD, PoolGatewayInstrumenter.INSTRUMENTATION_TYPE,
                                   CNM_POOL_CONTEXT_FIELD, OBJECT_TYPE,
                                   CNM_HCPS_FIELD, HCPS_TYPE,
                                   CNM_GATEWAYID_FIELD, GATEWAYID_TYPE)
                               .andThen(Helpers.wrapMethods(
                                       data, POOL_INTERFACE_ACTOR,
                                       METHOD_AROUND_RECEIVE, METHOD_AROUND_POST_STOP,
                                       METHOD_AROUND_PRE_START))
                   .andThen(Helpers.replaceMethodAndKeepOriginal(data, METHOD_DISPATCH_REQUEST)));

}
