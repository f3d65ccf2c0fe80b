/*
 * Instruments ActorGraphInterpreter$BatchingActorInputBoundary in two chained steps.
 * Helpers.addScalaFinalVars first handles a cnmContextBuffer field of type Object[] together with
 * cnmInitializeContextBuffer()V, keyed to the constructor parameter list given here.
 * Helpers.wrapMethods then wraps dequeue, onNext and clear.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class BatchingActorInputBoundaryInstrumenter {

    private final static String BATCHING_ACTOR_INPUT_BOUNDARY = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary";
    /**
     * Constructor parameter descriptor without parentheses or return type: an int, a
     * GraphInterpreterShell, a Publisher and a String.
     */
    private final static String BATCHING_ACTOR_INPUT_BOUNDARY_INIT_PARAMS = "ILakka/stream/impl/fusing/GraphInterpreterShell;Lorg/reactivestreams/Publisher;Ljava/lang/String;";

    private final static String CONTEXT_BUFFER_FIELD = "cnmContextBuffer";
    private final static String INITIALIZE_CONTEXT_BUFFER = "cnmInitializeContextBuffer()V";

    private final static String OBJECT_ARRAY_TYPE = "[Ljava/lang/Object;";

    private final static String DEQUEUE = "dequeue()Ljava/lang/Object;";

    private final static String ON_NEXT = "onNext(Ljava/lang/Object;)V";
    private final static String CLEAR = "clear()V";

    /**
     * andThen orders the steps, so the field and initializer work is applied before the three
     * methods are wrapped.
     */
    public final static TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance =
            (builder, data) -> builder.transform(BATCHING_ACTOR_INPUT_BOUNDARY,
            Helpers.addScalaFinalVars(
                    data,
                    BATCHING_ACTOR_INPUT_BOUNDARY,
                    BATCHING_ACTOR_INPUT_BOUNDARY_INIT_PARAMS,
                    INITIALIZE_CONTEXT_BUFFER,
                    CONTEXT_BUFFER_FIELD,
                    OBJECT_ARRAY_TYPE
            ).andThen(Helpers.wrapMethods(
                    data,
                    BATCHING_ACTOR_INPUT_BOUNDARY,
                    DEQUEUE,
                    ON_NEXT,
                    CLEAR
            )));
}
