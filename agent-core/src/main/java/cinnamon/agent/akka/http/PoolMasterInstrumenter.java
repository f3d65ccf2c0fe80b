/*
 * Registers one transformation for PoolMaster that chains, in order, the Helpers step adding the
 * two var fields with their methods and then the dispatchRequest interposition, all under a single
 * transform call.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Adds an instrumentation field plus a boolean flag to PoolMaster and interposes on
 * dispatchRequest, keeping the original method.
 */
public class PoolMasterInstrumenter {

    private static final String POOL_MASTER = "akka/http/impl/engine/client/PoolMaster";
    /**
     * Same name and type strings as PoolGatewayInstrumenter's shared constants, but declared
     * separately here, so both must change together.
     */
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/http/AkkaHttpInstrumentation;";
    /**
     * Stored as a JVM boolean, descriptor Z, beside the instrumentation reference.
     */
    private static final String HAS_INSTRUMENTATION_FIELD  = "cnmHasInstrumentation";
    private static final String BOOLEAN_TYPE = "Z";
    /**
     * Must match the three-parameter signature exactly (PoolId, HttpRequest, Materializer
     * returning Future) or the replacement finds no method.
     */
    private static final String DISPATCH_REQUEST =
            "dispatchRequest(Lakka/http/impl/engine/client/PoolId;Lakka/http/scaladsl/model/HttpRequest;Lakka/stream/Materializer;)Lscala/concurrent/Future;";

    /**
     * Fields are passed as name then type pairs, instrumentation first, flag second.
     */
    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
            (agentBuilder, data) -> agentBuilder
                    .transform(POOL_MASTER,
                            Helpers.addScalaVarFieldsAndMethods(
                                    data, POOL_MASTER, true, Helpers.Access.DEFAULT,
                                    INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE,
                                    HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE)
                            .andThen(Helpers.replaceMethodAndKeepOriginal(data, DISPATCH_REQUEST)));
}
