/*
 * Instruments PhiAccrualFailureDetector in two chained steps. First its phi(long) method, which
 * returns a double, is wrapped. Then an ItemAddingTransformer adds two named items to the class
 * along with their accessors.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class PhiAccrualFailureDetectorInstrumenter {
    private static final String PHI_ACCRUAL_FAILURE_DETECTOR = "akka/remote/PhiAccrualFailureDetector";
    private static final String PHI = "phi(J)D";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder.transform(
        PHI_ACCRUAL_FAILURE_DETECTOR,
        new MethodWrappingTransformer(data, PHI_ACCRUAL_FAILURE_DETECTOR)
            .wrap(PHI)
            .andThen(new ItemAddingTransformer(
                data,
                NameAndAccess.convert("_actorSystemImpl", "remoteAddress"),
                NameAndAccess.convert(
                    "_actorSystemImpl()Lakka/actor/ActorSystemImpl;",
                    "_actorSystemImpl_$eq(Lakka/actor/ActorSystemImpl;)V",
                    "remoteAddress()Lakka/actor/Address;",
                    "remoteAddress_$eq(Lakka/actor/Address;)V"
                ),
                PHI_ACCRUAL_FAILURE_DETECTOR
            ))
    );
}
