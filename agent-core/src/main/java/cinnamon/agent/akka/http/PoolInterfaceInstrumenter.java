/*
 * Registers one transformation of PoolInterface$Logic. It adds instrumentation and pool-context
 * vars with default access, replaces the onInit, onDispatch, onResponse and onResponseComplete
 * methods, and wraps postStop. The onInit descriptor depends on the detected Akka HTTP version and
 * is chosen by getOnInitMethodDescriptor when the transformer is built.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class PoolInterfaceInstrumenter {

    private static final String POOL_INTERFACE_LOGIC =
            "akka/http/impl/engine/client/PoolInterface$Logic";

    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
            (agentBuilder, data) -> agentBuilder
                    .transform(POOL_INTERFACE_LOGIC,
                            Helpers.addScalaVarFieldsAndMethods(
                                    data, POOL_INTERFACE_LOGIC, true, Helpers.Access.DEFAULT,
                                    // internal poolcontext
                                    PoolGatewayInstrumenter.CNM_INSTRUMENTATION_FIELD, PoolGatewayInstrumenter.INSTRUMENTATION_TYPE,
                                    "cnmPoolContext", "Ljava/lang/Object;")
                            .andThen(Helpers.replaceMethod(data, getOnInitMethodDescriptor(data)))
                            .andThen(Helpers.replaceMethod(data, "onDispatch(Lakka/http/scaladsl/model/HttpRequest;)Lakka/http/scaladsl/model/HttpRequest;"))
                            .andThen(Helpers.replaceMethod(data, "onResponse(Lakka/http/scaladsl/model/HttpRequest;Lscala/util/Try;)Ljava/lang/Object;"))
                            .andThen(Helpers.replaceMethod(data, "onResponseComplete(Ljava/lang/Object;)V"))
                            .andThen(Helpers.wrapMethods(data, POOL_INTERFACE_LOGIC, "postStop()V")));

    /**
     * Picks the onInit descriptor from the version in data. When
     * getVersion().isAtLeast(AKKA_HTTP_1020_VERSION) holds, onInit takes a PoolId; otherwise it
     * takes a PoolGateway, so exactly one descriptor is replaced.
     */
    private static String getOnInitMethodDescriptor(AkkaHttpInstrumenter.AkkaHttpInstrumenterData data) {
        if (data.getVersion().isAtLeast(AkkaHttpVersions.AKKA_HTTP_1020_VERSION)) {
            return "onInit(Lakka/http/impl/engine/client/PoolId;)V";
        } else {
            return "onInit(Lakka/http/impl/engine/client/PoolGateway;)V";
        }
    }
}
