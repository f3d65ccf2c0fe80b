/*
 * Rewrites the Scala singleton class ProjectionSpi$. It first adds ProjectionSpiImpl and
 * ProjectionSpiImpl$ to the class, then replaces four methods: startProcessing, afterUserFlow,
 * completedProcessing and failed. All five transformations target the same class and are chained
 * on one builder. Each replacement pairs a method name with its full JVM descriptor, so only a
 * method with that exact signature is matched.
 */
package cinnamon.agent.lagom.broker.kafka;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.lagom.LagomInstrumenterData;

public class LagomProjectionSpiInstrumenter {

    /**
     * A trailing $ is the Scala naming for an object's module class, which holds the singleton's
     * methods.
     */
    public static final String PROJECTIONS_SPI_CLASS = "com/calvotor/lagom/internal/spi/projection/ProjectionSpi$";

    public static final String ACTOR_SYSTEM_TYPE = "Lakka/actor/ActorSystem;";
    public static final String JAVA_LANG_STRING_TYPE = "Ljava/lang/String;";
    public static final String EVENT_ENVELOPE_TYPE = "Lakka/persistence/query/EventEnvelope;";

    /**
     * Evaluates to startProcessing(ActorSystem, String, EventEnvelope) returning EventEnvelope. A
     * change in parameter order or types changes the descriptor.
     */
    public static final String START_PROCESSING_METHOD = "startProcessing" +
            "(" +
            ACTOR_SYSTEM_TYPE +
            JAVA_LANG_STRING_TYPE +
            EVENT_ENVELOPE_TYPE +
            ")" +
            EVENT_ENVELOPE_TYPE;

    public static final String OFFSET_TYPE = "Lakka/persistence/query/Offset;";

    /**
     * afterUserFlow takes two Strings and an Offset and returns an Offset.
     */
    public static final String AFTER_USER_FLOW_METHOD = "afterUserFlow" +
            "(" +
            JAVA_LANG_STRING_TYPE +
            JAVA_LANG_STRING_TYPE +
            OFFSET_TYPE +
            ")" +
            OFFSET_TYPE;

    public static final String JAVA_LANG_THROWABLE = "Ljava/lang/Throwable;";

    /**
     * Same parameter and return types as afterUserFlow; only the name differs.
     */
    public static final String COMPLETED_PROCESSING_METHOD = "completedProcessing" +
            "(" +
            JAVA_LANG_STRING_TYPE +
            JAVA_LANG_STRING_TYPE +
            OFFSET_TYPE +
            ")" +
            OFFSET_TYPE;

    /**
     * The trailing "V" is the void return descriptor. This method takes an ActorSystem, two
     * Strings and a Throwable.
     */
    public static final String FAILED_METHOD = "failed" +
            "(" +
            ACTOR_SYSTEM_TYPE +
            JAVA_LANG_STRING_TYPE +
            JAVA_LANG_STRING_TYPE +
            JAVA_LANG_THROWABLE +
            ")" +
            "V";

    /**
     * The class-adding transform is registered before the four method replacements on the same
     * class.
     */
    public static TransformerAdder<LagomInstrumenterData> instance =
            (builder, data) -> builder.transform(PROJECTIONS_SPI_CLASS, classAdder(data))
                    .transform(PROJECTIONS_SPI_CLASS, replaceMethod(data, START_PROCESSING_METHOD, PROJECTIONS_SPI_CLASS))
                    .transform(PROJECTIONS_SPI_CLASS, replaceMethod(data, AFTER_USER_FLOW_METHOD, PROJECTIONS_SPI_CLASS))
                    .transform(PROJECTIONS_SPI_CLASS, replaceMethod(data, COMPLETED_PROCESSING_METHOD, PROJECTIONS_SPI_CLASS))
                    .transform(PROJECTIONS_SPI_CLASS, replaceMethod(data, FAILED_METHOD, PROJECTIONS_SPI_CLASS));

    /**
     * Passes the method string as both source and target, so each replacement keeps its name and
     * descriptor. Every call here also passes the target class as fromClass.
     */
    private static CodeInsertingTransformer replaceMethod(ClassBytesLoader data, String method, String fromClass) {
        return Helpers.replaceMethod(data, method, fromClass, method);
    }

    /**
     * Both the class and its $ module class are named, in slash-separated internal form.
     */
    private static AgentBuilder.Transformer classAdder(LagomInstrumenterData data) {
        return new ClassAddingTransformer(data,
                "com/calvotor/lagom/internal/spi/projection/ProjectionSpiImpl",
                "com/calvotor/lagom/internal/spi/projection/ProjectionSpiImpl$"
        );
    }
}
