/*
 * Wraps the initialize method of EventSourcedBehaviorImpl, the one taking a typed ActorContext and
 * returning void, so the wrapping applies whenever that method is called.
 */
package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class EventSourcedBehaviorImplInstrumentor {

    private static final String CLASS_NAME = "akka/persistence/typed/internal/EventSourcedBehaviorImpl";

    /**
     * Only this exact descriptor is matched, so an initialize with other parameters is left as it
     * is.
     */
    private static final String METHOD_INITIALIZE = "initialize(Lakka/actor/typed/scaladsl/ActorContext;)V";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder.transform(
                    CLASS_NAME,
                    Helpers.wrapMethods(data, CLASS_NAME, METHOD_INITIALIZE));
}
