/*
 * Instruments Akka Persistence's RecoveryPermitter in two ways: it substitutes an aroundReceive
 * chosen by Akka version and adds a cnmInstrumented()Z method. The class name and marker method
 * are package-visible, so AkkaPersistenceInstrumenter can pass them to its filter.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

public class RecoveryPermitterInstrumenter {
    final static String RECOVERY_PERMITTER =
            "akka/persistence/RecoveryPermitter";
    final static String INSTRUMENTED_METHOD =
            "cnmInstrumented()Z";

    private static final String AROUND_RECEIVE_NAME = "aroundReceive";
    private static final String AROUND_RECEIVE_TYPE =
            "(Lscala/PartialFunction;Ljava/lang/Object;)V";

    /**
     * Name plus descriptor of aroundReceive, which takes a PartialFunction and a message and
     * returns void. The replacement methods reuse the same descriptor under a different name.
     */
    private static final String AROUND_RECEIVE_METHOD =
            AROUND_RECEIVE_NAME + AROUND_RECEIVE_TYPE;

    /**
     * All three comparisons are strict, so a version exactly equal to any boundary constant gets
     * the pending list variant. A version between the 2.6 and 2.6.1 constants also gets the list
     * variant, and any version above 2.6.1 gets the buffer variant.
     */
    private static String aroundReceiveSourceName(final Version version) {
        /*
         * Picks the replacement aroundReceive method that matches the pending
         * registration handling of the given Akka version: the pending buffer
         * variant after 2.5.27 (before 2.6) and after 2.6.1, otherwise the
         * pending list variant.
         */

        if (
            (version.compareTo(AkkaVersions.AKKA_2527_VERSION) > 0 &&
             version.compareTo(AkkaVersions.AKKA_26_VERSION) < 0)
            ||
            (version.compareTo(AkkaVersions.AKKA_261_VERSION) > 0)
        ) return "aroundReceiveForPendingBuffer";
        else return "aroundReceiveForPendingList";
    }

    /**
     * The replacement name is computed from data.getVersion() each time the adder runs, so it
     * follows the detected Akka version. The marker method is added after the wrapping.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder.transform(RECOVERY_PERMITTER,
                    new MethodWrappingTransformer(data, RECOVERY_PERMITTER)
                            .wrap(AROUND_RECEIVE_METHOD, aroundReceiveSourceName(data.getVersion()) + AROUND_RECEIVE_TYPE)
                            .andThen(
                                    Helpers.addMethod(data, INSTRUMENTED_METHOD)
                            )
            );
}
