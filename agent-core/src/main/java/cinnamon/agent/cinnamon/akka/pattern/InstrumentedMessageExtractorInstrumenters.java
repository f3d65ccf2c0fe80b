/*
 * Holds two transformer registrations for InstrumentedMessageExtractor, one for the Lagom Java DSL
 * and one for the Scala DSL. Both read class bytes from LagomInstrumenterData. Each rewrites
 * extract(Object) while keeping its original body under a renamed method, then adds a boolean
 * check method.
 */
package cinnamon.agent.cinnamon.akka.pattern;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.lagom.LagomInstrumenterData;
import cinnamon.shaded.logging.Logger;

public class InstrumentedMessageExtractorInstrumenters {
    private static final Logger LOG = CoreAgent.getLog(InstrumentedMessageExtractorInstrumenters.class.getSimpleName());

    public static class LagomJavaDslPersistenceCommand {
        /**
         * This is the descriptor of a method added to the class, taking no arguments and returning
         * boolean (Z).
         */
        public final static String METHOD_CHECK = "cmnInstrumentedLagomJavaDslPersistenceCommandUnwrapper()Z";
        public final static String INSTRUMENTED_MESSAGE_EXTRACTOR =
                "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor";

        /**
         * The lambda renames the kept original, so extract becomes
         * extractAfterLagomJavaDslPersistenceCommandUnwrapper. The METHOD_CHECK method is added
         * only after that replacement step.
         */
        public static final TransformerAdder<LagomInstrumenterData> instance = (builder, lagomInstrumenterData) ->
            builder.transform(INSTRUMENTED_MESSAGE_EXTRACTOR,
                    Helpers.replaceMethodAndKeepOriginal(lagomInstrumenterData,
                            null,
                            methodName -> methodName + "AfterLagomJavaDslPersistenceCommandUnwrapper",
                            "extract(Ljava/lang/Object;)Ljava/lang/Object;")
                    .andThen(Helpers.addMethod(lagomInstrumenterData, METHOD_CHECK)));
    }

    public static class LagomScalaDslPersistenceCommand {
        /**
         * This descriptor differs from the Java DSL one only in its name, so the two added methods
         * get distinct names.
         */
        public final static String METHOD_CHECK = "cmnInstrumentedLagomScalaDslPersistenceCommandUnwrapper()Z";
        public final static String INSTRUMENTED_MESSAGE_EXTRACTOR =
                "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor";

        /**
         * The suffix differs from the Java DSL variant, so extract's kept original here becomes
         * extractAfterLagomScalaDslPersistenceCommandUnwrapper.
         */
        public static final TransformerAdder<LagomInstrumenterData> instance = (builder, lagomInstrumenterData) ->
                builder.transform(INSTRUMENTED_MESSAGE_EXTRACTOR,
                        Helpers.replaceMethodAndKeepOriginal(lagomInstrumenterData,
                                null,
                                methodName -> methodName + "AfterLagomScalaDslPersistenceCommandUnwrapper",
                                "extract(Ljava/lang/Object;)Ljava/lang/Object;")
                        .andThen(Helpers.addMethod(lagomInstrumenterData, METHOD_CHECK)));
    }
}
