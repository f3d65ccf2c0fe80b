/*
 * Registers a transformation of the Scala Request$ object class. It adds the shared akka.http
 * instrumentation classes, then the HttpContext classes, then replaces setName, clearName and
 * currentName. The steps are chained with andThen, so they run in the order written.
 */
package cinnamon.agent.cinnamon.akka.http.scaladsl.client;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.http.HttpExtInstrumenter;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments com.calvotor.cinnamon.akka.http.scaladsl.client.Request$ by adding akka.http classes from
 * AkkaHttpInstrumenter.akkaHttpInstrumentationClasses with HttpContext from HttpExtInstrumenter.addHttpContextClasses,
 * and replacing *Name methods.
 */
public class AkkaHttpRequestInstrumenter {
    /**
     * The name uses slashes because it is matched in internal JVM form. The trailing $ names the
     * class of a Scala object, not its companion class.
     */
    private static final String REQUEST_OBJECT =
            "com/calvotor/cinnamon/akka/http/scaladsl/client/Request$";

    /**
     * The strings are JVM method descriptors. setName takes a String and returns void, clearName
     * takes nothing, and currentName returns a String.
     */
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, classBytesLoader) ->
            builder.transform(
                    REQUEST_OBJECT,
                    new ClassAddingTransformer(classBytesLoader, AkkaHttpInstrumenter.akkaHttpInstrumentationClasses)
                            .andThen(HttpExtInstrumenter.addHttpContextClasses(classBytesLoader))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "setName(Ljava/lang/String;)V"))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "clearName()V"))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "currentName()Ljava/lang/String;")));
}
