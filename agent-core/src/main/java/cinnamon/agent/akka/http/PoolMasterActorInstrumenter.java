/*
 * Adds an afterInit initialization call to PoolMasterActor only when the detected Akka HTTP
 * version is at least AKKA_HTTP_1020_VERSION. For older versions the lambda returns agentBuilder
 * unchanged and registers no transformation.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class PoolMasterActorInstrumenter {

    private static final String POOL_MASTER_ACTOR = "akka/http/impl/engine/client/PoolMasterActor";
    private static final String INIT_PARAMS = "";
    private static final String INIT_METHOD = "afterInit()V";

    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
            (agentBuilder, data) -> data.getVersion().isAtLeast(AkkaHttpVersions.AKKA_HTTP_1020_VERSION) ?
                    agentBuilder.transform(POOL_MASTER_ACTOR,
                            Helpers.insertInitialization(data, POOL_MASTER_ACTOR, INIT_PARAMS, INIT_METHOD)) :
                    agentBuilder;
}
