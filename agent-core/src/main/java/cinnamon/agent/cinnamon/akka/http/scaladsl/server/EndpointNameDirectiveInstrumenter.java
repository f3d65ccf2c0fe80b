/*
 * Registers a transformation of the EndpointNameDirective class that adds the akka.http and
 * HttpContext classes and then replaces one method. The constants below build that method's full
 * descriptor piece by piece.
 */
package cinnamon.agent.cinnamon.akka.http.scaladsl.server;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.http.HttpExtInstrumenter;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments com.calvotor.cinnamon.akka.http.scaladsl.server.EndpointNameDirective by adding the akka.http
 * instrumentation and HttpContext classes, and replacing responseWithNameIfEmpty.
 */
public class EndpointNameDirectiveInstrumenter {
    private static final String ENDPOINT_NAME_DIRECTIVE =
            "com/calvotor/cinnamon/akka/http/scaladsl/server/EndpointNameDirective";
    /**
     * These are type descriptors of the form L<internal name>; which are concatenated into the
     * method descriptor below.
     */
    private static final String HTTP_RESPONSE_TYPE =
            "Lakka/http/scaladsl/model/HttpResponse;";
    private static final String JM_HTTP_RESPONSE_TYPE =
            "Lakka/http/javadsl/model/HttpResponse;";
    private static final String STRING_TYPE = "Ljava/lang/String;";
    /**
     * This resolves to
     * responseWithNameIfEmpty(Lakka/http/javadsl/model/HttpResponse;Ljava/lang/String;)Lakka/http/scaladsl/model/HttpResponse;.
     * The method takes a javadsl response and a String and returns a scaladsl response, so
     * swapping the two response constants would match nothing.
     */
    private static final String RESPONSE_WITH_NAME_IF_EMPTY_METHOD =
            "responseWithNameIfEmpty(" + JM_HTTP_RESPONSE_TYPE + STRING_TYPE + ")" + HTTP_RESPONSE_TYPE;

    /**
     * The class additions come before the replacement in the chain, mirroring the other akka.http
     * instrumenters.
     */
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, classBytesLoader) ->
            builder.transform(
                    ENDPOINT_NAME_DIRECTIVE,
                    new ClassAddingTransformer(classBytesLoader, AkkaHttpInstrumenter.akkaHttpInstrumentationClasses)
                            .andThen(HttpExtInstrumenter.addHttpContextClasses(classBytesLoader))
                            .andThen(Helpers.replaceMethod(classBytesLoader, RESPONSE_WITH_NAME_IF_EMPTY_METHOD)));
}
