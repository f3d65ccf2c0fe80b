/*
 * Registers a bytecode transformation of the Scala companion object of StandardRoute, whose
 * internal name is the class name plus a trailing $. The transformer chain first adds the shared
 * Akka HTTP instrumentation classes, the HTTP context classes and NamedStandardRoute. It then
 * wraps the companion's apply method, which takes a Function1 and returns a StandardRoute.
 */
package cinnamon.agent.akka.http.scaladsl.server;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.http.HttpExtInstrumenter;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class StandardRouteInstrumenter {
    private static final String ROUTE = "scala/Function1";

    private static final String STANDARD_ROUTE =
            "akka/http/scaladsl/server/StandardRoute";
    private static final String STANDARD_ROUTE_OBJECT =
            STANDARD_ROUTE + "$";
    private static final String NAMED_STANDARD_ROUTE =
            "akka/http/scaladsl/server/NamedStandardRoute";

    /**
     * Name plus JVM descriptor: one scala.Function1 parameter and a StandardRoute result.
     */
    private static final String APPLY_METHOD =
            "apply(Lscala/Function1;)Lakka/http/scaladsl/server/StandardRoute;";

    /**
     * The class-adding steps come earlier in the andThen chain than the method wrapping.
     */
    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance =
            (builder, data) -> builder.transform(
                    STANDARD_ROUTE_OBJECT,
                    new ClassAddingTransformer(data,
                            AkkaHttpInstrumenter.akkaHttpInstrumentationClasses)
                            .andThen(HttpExtInstrumenter.addHttpContextClasses(data))
                            .andThen(new ClassAddingTransformer(data, NAMED_STANDARD_ROUTE))
                            .andThen(Helpers.wrapMethods(data,
                                    STANDARD_ROUTE_OBJECT,
                                    APPLY_METHOD)));
}
