/*
 * Registers one transformation, which hands the requestPreparation method of the
 * HttpServerBluePrint object to MethodWrappingTransformer.wrap.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter.AkkaHttpInstrumenterData;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class HttpServerBluePrintInstrumenter {

    public static final String HTTP_SERVER_BLUE_PRINT_OBJECT = "akka/http/impl/engine/server/HttpServerBluePrint$";
    public static final String METHOD_REQUEST_PREPARATION = "requestPreparation(Lakka/http/scaladsl/settings/ServerSettings;)Lakka/stream/scaladsl/BidiFlow;";


    /**
     * No version check applies here: the same descriptor, taking ServerSettings and returning a
     * BidiFlow, is used for every version in the data.
     */
    public static final TransformerAdder<AkkaHttpInstrumenterData> instance = (builder, data) ->
            builder.transform(HTTP_SERVER_BLUE_PRINT_OBJECT,
                        (new MethodWrappingTransformer(data, HTTP_SERVER_BLUE_PRINT_OBJECT))
                        .wrap(METHOD_REQUEST_PREPARATION)
                    );

}
