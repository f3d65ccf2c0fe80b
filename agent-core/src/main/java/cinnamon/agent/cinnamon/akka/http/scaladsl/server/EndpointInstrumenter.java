/*
 * Registers the same chain of steps as the client Request$ instrumenter, but for the server-side
 * Endpoint$ object class. It adds the akka.http instrumentation classes, then the HttpContext
 * classes, then replaces the three name methods in order.
 */
package cinnamon.agent.cinnamon.akka.http.scaladsl.server;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.http.HttpExtInstrumenter;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments com.calvotor.cinnamon.akka.http.scaladsl.server.Endpoint$ by adding akka.http classes from
 * AkkaHttpInstrumenter.akkaHttpInstrumentationClasses with HttpContext from HttpExtInstrumenter.addHttpContextClasses,
 * and replacing *Name methods.
 */
public class EndpointInstrumenter {
    /**
     * This is the internal JVM name, and the trailing $ selects the Scala object's class. The path
     * must match the class exactly or no transformation is applied.
     */
    private static final String ENDPOINT_OBJECT =
            "com/calvotor/cinnamon/akka/http/scaladsl/server/Endpoint$";

    /**
     * The descriptors must match exactly. For example, currentName has to return java/lang/String
     * for its replacement to be found.
     */
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, classBytesLoader) ->
            builder.transform(
                    ENDPOINT_OBJECT,
                    new ClassAddingTransformer(classBytesLoader, AkkaHttpInstrumenter.akkaHttpInstrumentationClasses)
                            .andThen(HttpExtInstrumenter.addHttpContextClasses(classBytesLoader))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "setName(Ljava/lang/String;)V"))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "clearName()V"))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "currentName()Ljava/lang/String;")));
}
