/*
 * Instruments Akka Stream's mapAsyncUnordered stage. In the version-specific anonymous logic
 * class, futureCompleted is replaced by the one defined in a fixed source class, with the original
 * body appended after it. versionedStrings picks the logic class name from the Akka and Scala
 * versions. The instance transformer then applies replaceMethodAndKeepOriginal to that class
 * alone.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

public class MapAsyncUnorderedInstrumenter {
    private final static String MAP_ASYNC_UNORDERED = "akka/stream/impl/fusing/MapAsyncUnordered";
    private static final String MAP_ASYNC_UNORDERED_LOGIC = "map-async-unordered-logic";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_250_257 = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$24";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_258_259 = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$25";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_2510_2518 = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$26";
    private static final String MAP_ASYNC_UNORDERED_LOGIC_2519_25X_211 = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$26";        // same as 2510_2518
    private static final String MAP_ASYNC_UNORDERED_LOGIC_2519_25X_212 = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$31";
    /**
     * Source of the replacement futureCompleted. It is a fixed name, unlike the target logic
     * class, which varies by version.
     */
    private static final String MAP_ASYNC_UNORDERED_LOGIC_SOURCE = "akka/stream/impl/fusing/MapAsyncUnordered$$anon$1";
    /**
     * Prefix handed to the Scala class helper to resolve the futureCompleted name for the running
     * Scala version.
     */
    private static final String MAP_ASYNC_UNORDERED_ANON = "akka/stream/impl/fusing/MapAsyncUnordered$$anon";
    /**
     * Name, argument descriptor and return descriptor are kept separate because
     * getPublicToPrivateMethod takes them separately. Together they describe
     * futureCompleted(Lscala/util/Try;)V.
     */
    private static final String FUTURE_COMPLETED = "futureCompleted";
    private static final String FUTURE_COMPLETED_ARGS = "Lscala/util/Try;";
    private static final String FUTURE_COMPLETED_RESULT = "V";

    /**
     * Returns a one-entry map keyed by MAP_ASYNC_UNORDERED_LOGIC. For example, Akka 2.5.8 falls in
     * the second band and maps to MapAsyncUnordered$$anon$25. The checks rely on ascending order,
     * since each tests only an upper bound.
     */
    private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
        Map<String, String> result = new HashMap<>();

        // class names for MapAsyncUnordered logic
        String mapAsyncUnorderedLogic;  // "akka/stream/impl/fusing/MapAsyncUnordered$..."
        if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0) {
            // Akka 2.5.0 - 2.5.7
            mapAsyncUnorderedLogic = MAP_ASYNC_UNORDERED_LOGIC_250_257;
        } else if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0) {
            // Akka 2.5.8 - 2.5.9
            mapAsyncUnorderedLogic = MAP_ASYNC_UNORDERED_LOGIC_258_259;
        } else if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2519_VERSION) < 0) {
            // Akka >= 2.5.10 and < 2.5.19
            mapAsyncUnorderedLogic = MAP_ASYNC_UNORDERED_LOGIC_2510_2518;
        } else {
            // Akka >= 2.5.19
            if (data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0) {
                // Scala < 2.12
                mapAsyncUnorderedLogic = MAP_ASYNC_UNORDERED_LOGIC_2519_25X_211;
            } else {
                // Scala >= 2.12
                mapAsyncUnorderedLogic = MAP_ASYNC_UNORDERED_LOGIC_2519_25X_212;
            }
        }
        result.put(MAP_ASYNC_UNORDERED_LOGIC, mapAsyncUnorderedLogic);

        return result;
    }

    /**
     * The versioned map is rebuilt on every call from the given data, so nothing is cached between
     * instrumenter runs.
     */
    public final static TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> {

        Map<String, String> versions = versionedStrings(data);

        // replace 'futureCompleted' of the logic class with the one from the source class,
        // appending the original method body. Only the logic class is transformed; the source
        // class is read, not changed.
        return builder.transform(
                versions.get(MAP_ASYNC_UNORDERED_LOGIC),
                Helpers.replaceMethodAndKeepOriginal(
                        data,
                        MAP_ASYNC_UNORDERED_LOGIC_SOURCE,
                        Helpers.APPEND_ORIGINAL,
                        new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_UNORDERED_ANON)
                                .getPublicToPrivateMethod(FUTURE_COMPLETED, FUTURE_COMPLETED_ARGS, FUTURE_COMPLETED_RESULT)
                )
        );
    };
}
