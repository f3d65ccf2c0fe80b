/*
 * Rewrites two Lagom classes when the returned transformer is registered. In the offset adapter,
 * each of the two conversion methods is replaced, with its original body kept. The Lagom Offset
 * class gains three private fields, each with a getter and a setter, so each offset instance can
 * carry an instrumentation object, an opaque context and an event creation timestamp. Within each
 * field group, the field is added before its accessors through the andThen chain.
 */
package cinnamon.agent.lagom.internal.javadsl.persistence;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.lagom.LagomInstrumenterData;

/**
 * Bridges instrumentation state across conversions between Akka offsets and Javadsl Lagom offsets,
 * and adds matching fields to the Lagom Offset.
 */
public class JavadslOffsetAdapterInstrumenter {

    /**
     * Slash-separated JVM internal name. The trailing dollar sign marks the Scala object's module
     * class, which holds the conversion methods.
     */
    public static final String OFFSET_ADAPTER_CLASS = "com/calvotor/lagom/internal/javadsl/persistence/OffsetAdapter$";
    /**
     * Conversion from Akka to Lagom; the wrapper must carry the instrumentation fields over to the
     * new object.
     */
    public static final String AKKA_TO_LAGOM_METHOD = "offsetToDslOffset(Lakka/persistence/query/Offset;)Lcom/calvotor/lagom/javadsl/persistence/Offset;";
    /**
     * Reverse conversion, from a Lagom Offset back to an Akka Offset. Like the forward one, it is
     * a method name followed by its exact JVM descriptor, so it must match the compiled signature
     * character for character.
     */
    public static final String LAGOM_TO_AKKA_METHOD ="dslOffsetToOffset(Lcom/calvotor/lagom/javadsl/persistence/Offset;)Lakka/persistence/query/Offset;";


    /**
     * Also passed to addFields as the owner of every added field, not only as the transform
     * target.
     */
    public static final String LAGOM_OFFSET_CLASS = "com/calvotor/lagom/javadsl/persistence/Offset";

    /**
     * Uses the same names and descriptors as the Akka Offset instrumenter so both offset types
     * expose an identical accessor set.
     */
    public static final String PROJECTION_INSTRUMENTATION_FIELD_TYPE = "Lcinnamon/instrument/lagom/projection/LagomProjectionInstrumentation;";
    /**
     * Accessor names and descriptors are built from the type constant, so the getter returns
     * exactly the field's type.
     */
    public static final String PROJECTION_INSTRUMENTATION_FIELD_NAME = "_cnmInstrumentation";
    public static final String OFFSET_GET_PROJECTION_INSTRUMENTATION = "getInstrumentation()" + PROJECTION_INSTRUMENTATION_FIELD_TYPE;
    /**
     * The trailing V is the JVM descriptor for a void return.
     */
    public static final String OFFSET_SET_PROJECTION_INSTRUMENTATION = "setInstrumentation(" + PROJECTION_INSTRUMENTATION_FIELD_TYPE + ")V";

    /**
     * Typed as Object, so any context value can be stored without the Offset class referring to a
     * more specific type.
     */
    public static final String PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE = "Ljava/lang/Object;";
    public static final String PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_NAME = "_cnmInstrumentationContext";
    public static final String OFFSET_SET_PROJECTION_INSTRUMENTATION_CONTEXT = "setInstrumentationContext(" + PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE + ")V";
    /**
     * The getter returns Object, so callers must cast the context back to whatever type they
     * stored.
     */
    public static final String OFFSET_GET_PROJECTION_INSTRUMENTATION_CONTEXT = "getInstrumentationContext()" + PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE;

    /**
     * J is the JVM descriptor for a primitive long. On a new offset the field therefore reads 0
     * until the setter runs.
     */
    public static final String EVENT_CREATION_TIMESTAMP_FIELD_TYPE = "J";
    public static final String EVENT_CREATION_TIMESTAMP_FIELD_NAME = "_eventCreationTimestamp";
    /**
     * These accessor descriptors hard-code J instead of using the type constant. They must be
     * edited together with it if the field type ever changes.
     */
    public static final String OFFSET_SET_EVENT_CREATION_TIMESTAMP = "setEventCreationTimestamp(J)V";
    public static final String OFFSET_GET_EVENT_CREATION_TIMESTAMP = "getEventCreationTimestamp()J";

    // Access flag for the added fields: private
    private static final int FIELD_ACCESS = Helpers.Access.PRIVATE;

    /**
     * Conversions keep their original bodies so the real conversion still runs and the replacement
     * only adds the state transfer.
     */
    public static TransformerAdder<LagomInstrumenterData> instance = (builder, data) -> builder.transform(OFFSET_ADAPTER_CLASS,
            Helpers.replaceMethodAndKeepOriginal(data, AKKA_TO_LAGOM_METHOD)
                    .andThen(Helpers.replaceMethodAndKeepOriginal(data, LAGOM_TO_AKKA_METHOD))
            )
            .transform(LAGOM_OFFSET_CLASS,
                    Helpers.addFields(data, LAGOM_OFFSET_CLASS, FIELD_ACCESS, PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_NAME, PROJECTION_INSTRUMENTATION_CONTEXT_FIELD_TYPE)
                            .andThen(Helpers.addMethod(data, OFFSET_SET_PROJECTION_INSTRUMENTATION_CONTEXT))
                            .andThen(Helpers.addMethod(data, OFFSET_GET_PROJECTION_INSTRUMENTATION_CONTEXT))

                            .andThen(
                                    Helpers.addFields(data, LAGOM_OFFSET_CLASS, FIELD_ACCESS,
                                            EVENT_CREATION_TIMESTAMP_FIELD_NAME, EVENT_CREATION_TIMESTAMP_FIELD_TYPE
                                    )
                                            .andThen(Helpers.addMethod(data, OFFSET_SET_EVENT_CREATION_TIMESTAMP))
                                            .andThen(Helpers.addMethod(data, OFFSET_GET_EVENT_CREATION_TIMESTAMP))
                            )

                            .andThen(
                                    Helpers.addFields(data, LAGOM_OFFSET_CLASS, FIELD_ACCESS,
                                            PROJECTION_INSTRUMENTATION_FIELD_NAME, PROJECTION_INSTRUMENTATION_FIELD_TYPE
                                    )
                                            .andThen(Helpers.addMethod(data, OFFSET_GET_PROJECTION_INSTRUMENTATION))
                                            .andThen(Helpers.addMethod(data, OFFSET_SET_PROJECTION_INSTRUMENTATION))
                            )

            );
}
