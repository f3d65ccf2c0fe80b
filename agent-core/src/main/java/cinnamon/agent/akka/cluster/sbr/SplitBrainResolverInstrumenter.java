/*
 * Registers a bytecode transformation on the split brain resolver base class: its observeDecision
 * method is wrapped using the SplitBrainResolverInstrumentation class, configured with the given
 * instrumenter data.
 */
package cinnamon.agent.akka.cluster.sbr;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class SplitBrainResolverInstrumenter {

    public static final String SBR = "akka/cluster/sbr/SplitBrainResolver";

    private static final String SBR_BASE = "akka/cluster/sbr/SplitBrainResolverBase";

    private static final String SBR_INSTRUMENTATION = "akka/cluster/sbr/SplitBrainResolverInstrumentation";

    /**
     * A JVM method descriptor, which picks exactly one overload by its types: a DowningStrategy
     * Decision and two immutable Scala Sets as parameters, with a void return.
     */
    private static final String OBSERVE_DECISION_METHOD =
            "observeDecision(" +
                "Lakka/cluster/sbr/DowningStrategy$Decision;" +
                "Lscala/collection/immutable/Set;" +
                "Lscala/collection/immutable/Set;)V";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder
                    .transform(SBR_BASE, new MethodWrappingTransformer(data, SBR_INSTRUMENTATION)
                                    .wrap(OBSERVE_DECISION_METHOD));
}
