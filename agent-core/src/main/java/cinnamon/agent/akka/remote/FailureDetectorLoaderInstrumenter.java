/*
 * Wraps load on the Scala object class FailureDetectorLoader$, which returns a FailureDetector
 * built from a String, a Config and the ActorSystem.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class FailureDetectorLoaderInstrumenter {
    private static final String FAILURE_DETECTOR_LOADER = "akka/remote/FailureDetectorLoader$";
    private static final String LOAD =
        "load(Ljava/lang/String;Lcom/typesafe/config/Config;Lakka/actor/ActorSystem;)Lakka/remote/FailureDetector;";

    /**
     * The same internal name serves as both the transformed class and the wrapper's class
     * argument.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder.transform(
        FAILURE_DETECTOR_LOADER,
        new MethodWrappingTransformer(data, FAILURE_DETECTOR_LOADER).wrap(LOAD)
    );
}
