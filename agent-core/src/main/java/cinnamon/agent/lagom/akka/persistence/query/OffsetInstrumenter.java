/*
 * Extends the bytecode of akka.persistence.query.Offset with three extra fields, each paired with
 * a setter and a getter: a long event creation timestamp, an Object context, and a
 * projection-instrumentation reference. The three field-plus-accessor groups are joined with
 * andThen into one transformer, which is registered for the single Offset class. Each addMethod
 * receives only the data and a name-plus-descriptor string.
 */
package cinnamon.agent.lagom.akka.persistence.query;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.lagom.LagomInstrumenterData;

public class OffsetInstrumenter {

    /**
     * Slash-separated internal JVM class name, the form used as the transform target and by
     * addScalaVars.
     */
    public static final String OFFSET_CLASS = "akka/persistence/query/Offset";

    /**
     * JVM type descriptor. It is reused as the field type and inside both accessor descriptors, so
     * all three stay consistent.
     */
    public static final String LAGOM_PROJECTION_INSTRUMENTATION_TYPE = "Lcinnamon/instrument/lagom/projection/LagomProjectionInstrumentation;";

    public static final String PROJECTION_INSTRUMENTATION_FIELD_NAME = "_cnmInstrumentation";
    /**
     * Accessor strings are a method name followed by its JVM descriptor. For example,
     * "setInstrumentation(L…;)V" takes one instrumentation reference and returns void.
     */
    public static final String OFFSET_SET_PROJECTION_INSTRUMENTATION = "setInstrumentation(" + LAGOM_PROJECTION_INSTRUMENTATION_TYPE + ")V";
    public static final String OFFSET_GET_PROJECTION_INSTRUMENTATION = "getInstrumentation()" + LAGOM_PROJECTION_INSTRUMENTATION_TYPE;
    /**
     * Same value as the instrumentation type. This field is added with that type directly.
     */
    public static final String PROJECTION_INSTRUMENTATION_FIELD_TYPE = LAGOM_PROJECTION_INSTRUMENTATION_TYPE;

    /**
     * Object-typed, so the context field can hold any reference value.
     */
    public static final String PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE = "Ljava/lang/Object;";
    public static final String PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_NAME = "_cnmInstrumentationContext";
    public static final String OFFSET_SET_PROJECTION_INSTRUMENTATION_CONTEXT = "setInstrumentationContext(" + PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE + ")V";
    public static final String OFFSET_GET_PROJECTION_INSTRUMENTATION_CONTEXT = "getInstrumentationContext()" + PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE;

    /**
     * "J" is the JVM descriptor for long. The setter below therefore reads "(J)V" and the getter
     * "()J".
     */
    public static final String EVENT_CREATION_TIMESTAMP_FIELD_TYPE = "J";
    public static final String EVENT_CREATION_TIMESTAMP_FIELD_NAME = "_eventCreationTimestamp";
    public static final String OFFSET_SET_EVENT_CREATION_TIMESTAMP = "setEventCreationTimestamp(J)V";
    public static final String OFFSET_GET_EVENT_CREATION_TIMESTAMP = "getEventCreationTimestamp()J";

    /**
     * Each addScalaVars call adds one field. The two addMethod calls after it use descriptors
     * whose parameter or return type matches that field's type.
     */
    public static TransformerAdder<LagomInstrumenterData> instance = (builder, data) -> builder
            .transform(OFFSET_CLASS,

                    // Adding additional fields to akka.persistence.query.Offset

                    Helpers.addScalaVars(data, OFFSET_CLASS,
                            EVENT_CREATION_TIMESTAMP_FIELD_NAME, EVENT_CREATION_TIMESTAMP_FIELD_TYPE
                    )
                            .andThen(Helpers.addMethod(data, OFFSET_SET_EVENT_CREATION_TIMESTAMP))
                            .andThen(Helpers.addMethod(data, OFFSET_GET_EVENT_CREATION_TIMESTAMP))

                            .andThen(

                                    Helpers.addScalaVars(data, OFFSET_CLASS,
                                            PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_NAME, PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE
                                    )
                                            .andThen(Helpers.addMethod(data, OFFSET_SET_PROJECTION_INSTRUMENTATION_CONTEXT))
                                            .andThen(Helpers.addMethod(data, OFFSET_GET_PROJECTION_INSTRUMENTATION_CONTEXT))
                            )

                            .andThen(

                                    Helpers.addScalaVars(data, OFFSET_CLASS,
                                            PROJECTION_INSTRUMENTATION_FIELD_NAME, LAGOM_PROJECTION_INSTRUMENTATION_TYPE
                                    )
                                            .andThen(Helpers.addMethod(data, OFFSET_GET_PROJECTION_INSTRUMENTATION))
                                            .andThen(Helpers.addMethod(data, OFFSET_SET_PROJECTION_INSTRUMENTATION))
                            )
            );
}
