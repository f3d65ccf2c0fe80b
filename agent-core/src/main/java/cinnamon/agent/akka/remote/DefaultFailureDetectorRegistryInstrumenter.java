/*
 * Wraps the heartbeat(Object) method of Akka's DefaultFailureDetectorRegistry so that calls to it
 * pass through the agent's method wrapper.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class DefaultFailureDetectorRegistryInstrumenter {
    private static final String DEFAULT_FAILURE_DETECTOR_REGISTRY = "akka/remote/DefaultFailureDetectorRegistry";
    private static final String INSTRUMENTED_DEFAULT_FAILURE_DETECTOR_REGISTRY = "akka/remote/InstrumentedDefaultFailureDetectorRegistry";
    private static final String HEARTBEAT_METHOD = "heartbeat(Ljava/lang/Object;)V";

    /**
     * Unlike the other wrappers in this package, the second argument names a class that differs
     * from the transformed one: the InstrumentedDefaultFailureDetectorRegistry.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder.transform(
        DEFAULT_FAILURE_DETECTOR_REGISTRY,
        new MethodWrappingTransformer(data, INSTRUMENTED_DEFAULT_FAILURE_DETECTOR_REGISTRY)
            .wrap(HEARTBEAT_METHOD)
    );
}
