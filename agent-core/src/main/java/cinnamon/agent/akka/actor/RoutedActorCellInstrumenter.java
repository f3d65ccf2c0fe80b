/*
 * Registers a single transform that wraps RoutedActorCell.sendMessage with a wrapper from
 * InstrumentedRoutedActorCell, so that every envelope sent through a routed cell passes through
 * the instrumented class.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class RoutedActorCellInstrumenter {
    
    private static final String ROUTED_ACTOR_CELL = "akka/routing/RoutedActorCell";
    private static final String INSTRUMENTED_ROUTED_ACTOR_CELL = "akka/routing/InstrumentedRoutedActorCell";
    /**
     * The full name and descriptor are required by wrap, which selects the single overload that
     * takes an Envelope and returns void.
     */
    private static final String SEND_MESSAGE_METHOD = "sendMessage(Lakka/dispatch/Envelope;)V";

    // Wraps sendMessage of the routed actor cell
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> {
                return builder.transform(ROUTED_ACTOR_CELL,
                        new MethodWrappingTransformer(data, INSTRUMENTED_ROUTED_ACTOR_CELL)
                                .wrap(SEND_MESSAGE_METHOD)
                );

            };

}
