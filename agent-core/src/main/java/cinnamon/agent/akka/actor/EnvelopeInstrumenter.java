/*
 * Substitutes the Envelope class and its Scala companion object with versions supplied through
 * data. The companion transform also adds the InstrumentedEnvelope class, passing Envelope in a
 * second list, so that both classes arrive together when the companion is loaded.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassReplacingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;

public class EnvelopeInstrumenter {

    private static final String ENVELOPE = "akka/dispatch/Envelope";
    private static final String ENVELOPE_OBJECT = "akka/dispatch/Envelope$";
    /**
     * Nested class added by the companion transform rather than transformed in place. It is passed
     * as the single element of the first list.
     */
    private static final String INSTRUMENTED_ENVELOPE = "akka/dispatch/Envelope$InstrumentedEnvelope";


    /**
     * Returns the builder with the two transforms attached. Replacement runs before addition in
     * the companion chain because the two are joined with andThen.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) ->
                    builder
                            .transform(ENVELOPE,
                                    new ClassReplacingTransformer(data, ENVELOPE)
                            )
                            .transform(ENVELOPE_OBJECT,
                                    new ClassReplacingTransformer(data, ENVELOPE_OBJECT)
                                            .andThen(
                                                    new ClassAddingTransformer(
                                                            data,
                                                            Arrays.asList(INSTRUMENTED_ENVELOPE),
                                                            Arrays.asList(ENVELOPE))
                                            )
                            )
            ;
}
