/*
 * Registers one transformation of the client PoolGateway class with three steps chained by
 * andThen. It adds a final Scala-style field for the instrumentation object, inserts
 * initialization through initializePool for the constructor whose parameter types are listed, and
 * replaces apply while keeping the original.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class PoolGatewayInstrumenter {

    private static final String POOL_GATEWAY = "akka/http/impl/engine/client/PoolGateway";
    private static final String POOL_GATEWAY_INIT_PARAMETERS =
            "Lakka/actor/ActorRef;Lakka/http/impl/settings/HostConnectionPoolSetup;Lakka/http/impl/engine/client/PoolGateway$GatewayIdentifier;Lakka/stream/Materializer;";
    private static final String INITIALIZE_POOL_METHOD = "initializePool()V";
    private static final String METHOD_APPLY =
            "apply(Lakka/http/scaladsl/model/HttpRequest;)Lscala/concurrent/Future;";
    /**
     * Package-private so the pool interface instrumenters declare the same field name and type;
     * changing either here changes the field in all of them.
     */
    final static String CNM_INSTRUMENTATION_FIELD = "cnmInstrumentation";
    final static String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/http/AkkaHttpInstrumentation;";


    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
            (agentBuilder, data) -> agentBuilder.transform(POOL_GATEWAY,
                    Helpers.addScalaVarFieldsAndMethods(data, POOL_GATEWAY, true, Helpers.Access.FINAL,
                            CNM_INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE)
                            .andThen(Helpers.insertInitialization(data, POOL_GATEWAY, POOL_GATEWAY_INIT_PARAMETERS,
                                    INITIALIZE_POOL_METHOD))
                            .andThen(Helpers.replaceMethodAndKeepOriginal(data, METHOD_APPLY)));
}
