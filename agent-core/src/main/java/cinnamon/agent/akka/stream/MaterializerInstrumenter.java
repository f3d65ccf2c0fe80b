/*
 * Adds an instrumentation object and a boolean flag to Akka's materializers. Materializer gains
 * Scala-style accessors for a cnmInstrumentation field and a cnmHasInstrumentation flag.
 * ActorMaterializer gains the same two as final vars, set up by an added no-argument
 * cnmInitializeInstrumentation method.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class MaterializerInstrumenter {
    private final static String MATERIALIZER = "akka/stream/Materializer";
    private final static String ACTOR_MATERIALIZER = "akka/stream/ActorMaterializer";
    private final static String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    /**
     * JVM descriptor of the instrumentation type, shared by both transforms.
     */
    private final static String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/stream/AkkaStreamInstrumentation;";
    private final static String HAS_INSTRUMENTATION_FIELD = "cnmHasInstrumentation";
    private final static String BOOLEAN_TYPE = "Z";
    private final static String INITIALIZE_INSTRUMENTATION = "cnmInitializeInstrumentation()V";

    /**
     * Both transforms receive the same field names and descriptors, so Materializer's accessors
     * and ActorMaterializer's fields agree on names and types. The second transform is chained
     * onto the builder that the first returns.
     */
    public final static TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) ->
            builder
                    .transform(MATERIALIZER, Helpers.addScalaAccessors(data,
                            MATERIALIZER,
                            INSTRUMENTATION_FIELD,
                            INSTRUMENTATION_TYPE,
                            HAS_INSTRUMENTATION_FIELD,
                            BOOLEAN_TYPE))

                    .transform(ACTOR_MATERIALIZER, Helpers.addScalaFinalVarsNoArgsInit(data,
                            ACTOR_MATERIALIZER,
                            INITIALIZE_INSTRUMENTATION,
                            INSTRUMENTATION_FIELD,
                            INSTRUMENTATION_TYPE,
                            HAS_INSTRUMENTATION_FIELD,
                            BOOLEAN_TYPE));
}
