/*
 * Declares the Akka Persistence Typed instrumentation as a filter on classes under
 * akka/persistence/typed/. The filter carries a display name, a module name, the ReplayingEvents
 * class with its cnmInstrumented marker method and a persistence-typed key. It also holds six
 * transformer adders covering recovery permits, event replay, the running state, snapshot replay,
 * behavior initialization and journal interactions.
 */
package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaPersistenceTypedInstrumenter {

    /**
     * An empty class list is passed, so unlike the untyped persistence filter this one names no
     * instrumentation classes to add.
     */
    public static final TransformerFilterAdder instance =
            builder -> builder.filterStartsWith(
                    "akka/persistence/typed/",
                    new AkkaTransformerFilter(
                            "Akka Persistence Typed",
                            "akka-persistence-typed",
                            ReplayingEventsInstrumentor.REPLAYING_EVENTS,
                            ReplayingEventsInstrumentor.INSTRUMENTED_METHOD,
                            "persistence-typed",
                            Arrays.asList(
                                    RequestingRecoveryPermitInstrumentor.instance,
                                    ReplayingEventsInstrumentor.instance,
                                    RunningInstrumentor.instance,
                                    ReplayingSnapshotInstrumentor.instance,
                                    EventSourcedBehaviorImplInstrumentor.instance,
                                    ExternalInteractionsInstrumentor.instance),
                        Collections.emptyList()));
}
