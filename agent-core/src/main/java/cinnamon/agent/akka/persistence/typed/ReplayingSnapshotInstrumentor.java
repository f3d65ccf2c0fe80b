/*
 * Wraps the onRecoveryFailed method of ReplayingSnapshot, the variant taking a typed ActorContext
 * and a Throwable.
 */
package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class ReplayingSnapshotInstrumentor {

    private static final String REPLAYING_SNAPSHOT = "akka/persistence/typed/internal/ReplayingSnapshot";

    /**
     * This descriptor lacks the trailing Option parameter of the ReplayingEvents variant, so it
     * needs its own constant.
     */
    private static final String METHOD_SNAPSHOT_RECOVERY_FAILED        = "onRecoveryFailed(Lakka/actor/typed/scaladsl/ActorContext;Ljava/lang/Throwable;)V";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder.transform(
                    REPLAYING_SNAPSHOT,
                    Helpers.wrapMethods(data, REPLAYING_SNAPSHOT, METHOD_SNAPSHOT_RECOVERY_FAILED));
}
