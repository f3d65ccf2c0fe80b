/*
 * Registers an after-method hook on JoinSeedNodeProcess.onReceiveTimeout(IndexedSeq, int). For
 * versions that JoinSeedNodeProcessAdapter adapts, this is the default method that the adapter
 * adds.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class JoinSeedNodeProcessInstrumenter {

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder.transform(
            "akka/cluster/JoinSeedNodeProcess",
            Helpers.afterMethod(
                data,
                "onReceiveTimeout(Lscala/collection/immutable/IndexedSeq;I)V"
            )
    );
}
