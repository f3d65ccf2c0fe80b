/*
 * Instruments ReplayingEvents by adding a Boolean cnmInstrumented field with a Scala-style
 * accessor and mutator. It also wraps the onRecoveryStart, onRecoveryComplete and onRecoveryFailed
 * callbacks, each taking a typed ActorContext.
 */
package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class ReplayingEventsInstrumentor {

    final static String REPLAYING_EVENTS = "akka/persistence/typed/internal/ReplayingEvents";

    /**
     * Field name and JVM type code Z, meaning boolean. They are shared by the generated members
     * and by the marker method descriptor below.
     */
    private static final String INSTRUMENTED_FIELD_NAME = "cnmInstrumented";
    private static final String INSTRUMENTED_FIELD_TYPE = "Z";

    /**
     * Built from the field name and type, giving cnmInstrumented()Z, so the two always agree.
     * AkkaPersistenceTypedInstrumenter passes it to its filter.
     */
    final static String INSTRUMENTED_METHOD = INSTRUMENTED_FIELD_NAME + "()" + INSTRUMENTED_FIELD_TYPE;

    private static final String METHOD_RECOVERY_COMPLETE      = "onRecoveryComplete(Lakka/actor/typed/scaladsl/ActorContext;)V";
    private static final String METHOD_RECOVERY_START         = "onRecoveryStart(Lakka/actor/typed/scaladsl/ActorContext;)V";
    private static final String METHOD_RECOVERY_FAILED        = "onRecoveryFailed(Lakka/actor/typed/scaladsl/ActorContext;Ljava/lang/Throwable;Lscala/Option;)V";

    /**
     * The accessors are added first in the chain; then each of the three callbacks gets its own
     * wrapMethods step.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder.transform(
                    REPLAYING_EVENTS,
                    Helpers.addScalaAccessorsAndMutators(data, REPLAYING_EVENTS, INSTRUMENTED_FIELD_NAME, INSTRUMENTED_FIELD_TYPE)
                            .andThen(Helpers.wrapMethods(data, REPLAYING_EVENTS, METHOD_RECOVERY_COMPLETE))
                            .andThen(Helpers.wrapMethods(data, REPLAYING_EVENTS, METHOD_RECOVERY_FAILED))
                            .andThen(Helpers.wrapMethods(data, REPLAYING_EVENTS, METHOD_RECOVERY_START)));
}
