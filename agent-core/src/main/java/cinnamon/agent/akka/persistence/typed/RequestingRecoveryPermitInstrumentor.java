/*
 * Wraps two methods of RequestingRecoveryPermit in one wrapMethods call: becomeReplaying, which
 * takes a Boolean and returns a typed Behavior, and the no-argument createBehavior, which also
 * returns a Behavior.
 */
package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class RequestingRecoveryPermitInstrumentor {

    private static final String REQUESTING_RECOVERY = "akka/persistence/typed/internal/RequestingRecoveryPermit";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder.transform(
                    REQUESTING_RECOVERY,
                    Helpers.wrapMethods(data, REQUESTING_RECOVERY, "becomeReplaying(Z)Lakka/actor/typed/Behavior;", "createBehavior()Lakka/actor/typed/Behavior;"));
}
