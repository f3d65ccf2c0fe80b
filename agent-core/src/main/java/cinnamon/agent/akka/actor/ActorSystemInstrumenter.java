/*
 * Extends Akka actor systems with instrumentation state and startup hooks. ExtendedActorSystem
 * receives only the hasInstrumentation, instrumentation and cnmSelfAddress getters, plus two
 * Object-typed Scala vars for Play WS and Lagom projection instrumentation. ActorSystemImpl
 * receives two helper classes and three backing fields with getters and setters from
 * InstrumentedActorSystemImpl. Its constructor gets a call to initializeInstrumentation after the
 * log field is set and a rewrite of the dispatcher prerequisites it builds. loadExtensions gets a
 * call to callActorSystemStarted before each return.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.shaded.asm.Opcodes;

import java.util.Arrays;
import java.util.Collections;

/**
 * Uses the ActorSystemImpl instrumentation to adds a simple field to
 * ActorSystem to be accessed on the bytecode level and sets the value
 * during initialization.
 */
public class ActorSystemInstrumenter {

    private static final String EXTENDED_ACTOR_SYSTEM = "akka/actor/ExtendedActorSystem";

    private static final String ACTOR_SYSTEM_IMPL = "akka/actor/ActorSystemImpl";
    private static final String INSTRUMENTED_ACTOR_SYSTEM_IMPL = "akka/actor/InstrumentedActorSystemImpl";
    /**
     * Getters are declared on ExtendedActorSystem and implemented on ActorSystemImpl; the name_$eq
     * forms are Scala setter names and are added only to ActorSystemImpl.
     */
    private static final String HAS_INSTRUMENTATION_METHOD = "hasInstrumentation()Z";
    private static final String HAS_INSTRUMENTATION_ASSIGN_METHOD = "hasInstrumentation_$eq(Z)V";
    private static final String INSTRUMENTATION_METHOD = "instrumentation()Lcinnamon/instrument/akka/ActorInstrumentation;";
    private static final String INSTRUMENTATION_ASSIGN_METHOD = "instrumentation_$eq(Lcinnamon/instrument/akka/ActorInstrumentation;)V";
    private static final String SELF_ADDRESS_METHOD = "cnmSelfAddress()Lakka/actor/Address;";
    private static final String SELF_ADDRESS_ASSIGN_METHOD = "cnmSelfAddress_$eq(Lakka/actor/Address;)V";

    /**
     * Both vars are added through Helpers.addScalaVars with the Object descriptor below rather
     * than any Play or Lagom type.
     */
    private static final String PLAY_WS_INSTRUMENTATION_FIELD = "playWSInstrumentation";
    private static final String LAGOM_PROJECTION_INSTRUMENTATION_FIELD = "lagomProjectionInstrumentation";
    private static final String OBJECT_TYPE = "Ljava/lang/Object;";

    /**
     * Returns the same descriptor whatever data holds: a constructor taking the system name, a
     * Config, a ClassLoader, two Options and an ActorSystemSetup.
     */
    private static String getConstructorSignature(AkkaInstrumenterData data) {
        return "<init>(Ljava/lang/String;Lcom/typesafe/config/Config;Ljava/lang/ClassLoader;Lscala/Option;Lscala/Option;Lakka/actor/setup/ActorSystemSetup;)V";
    }

    /**
     * The ActorSystemImpl steps are chained with andThen, so they apply in this order to the one
     * class: helper classes, then fields and accessors, then the constructor insertions, then the
     * loadExtensions hook. Only hasInstrumentation and instrumentation are given private final
     * access explicitly.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) ->
            builder.transform(
                    EXTENDED_ACTOR_SYSTEM,
                    new ItemAddingTransformer(
                            data,
                            Collections.emptyList(),
                            NameAndAccess.convert(HAS_INSTRUMENTATION_METHOD, INSTRUMENTATION_METHOD, SELF_ADDRESS_METHOD)
                    ).andThen(
                            Helpers.addScalaVars(data, EXTENDED_ACTOR_SYSTEM, PLAY_WS_INSTRUMENTATION_FIELD, OBJECT_TYPE)
                    ).andThen(
                            Helpers.addScalaVars(data, EXTENDED_ACTOR_SYSTEM, LAGOM_PROJECTION_INSTRUMENTATION_FIELD, OBJECT_TYPE)
                    )
            ).transform(
                    ACTOR_SYSTEM_IMPL,
                    new ClassAddingTransformer(
                            data,
                            "akka/actor/InstrumentationEventStreamListener",
                            "akka/actor/InstrumentationOnTerminationRunnable"
                    ).andThen(new ItemAddingTransformer(
                            data,
                            Arrays.asList(new NameAndAccess("hasInstrumentation", Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL), new NameAndAccess("instrumentation", Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL), new NameAndAccess("cnmSelfAddress")),
                            NameAndAccess.convert(HAS_INSTRUMENTATION_METHOD, HAS_INSTRUMENTATION_ASSIGN_METHOD, INSTRUMENTATION_METHOD, INSTRUMENTATION_ASSIGN_METHOD, SELF_ADDRESS_METHOD, SELF_ADDRESS_ASSIGN_METHOD),
                            INSTRUMENTED_ACTOR_SYSTEM_IMPL
                    )).andThen(
                            new CodeInsertingTransformer(
                                    data,
                                    getConstructorSignature(data),
                                    new CodeInsertingTransformer.AfterAssignmentInsertionPoint("log").
                                            andThen(
                                                    new CodeInsertingTransformer.AfterCallAddingInsertionPoint(
                                                            "akka/dispatch/DefaultDispatcherPrerequisites",
                                                            "<init>(Ljava/util/concurrent/ThreadFactory;Lakka/event/EventStream;Lakka/actor/Scheduler;Lakka/actor/DynamicAccess;Lakka/actor/ActorSystem$Settings;Lakka/dispatch/Mailboxes;Lscala/Option;)V",
                                                            mv -> {
                                                                // In a constructor, slot 0 holds this, the
                                                                // ActorSystemImpl being built. invokevirtual takes
                                                                // its receiver from beneath it, so a
                                                                // DefaultDispatcherPrerequisites reference must be
                                                                // on top of the stack here.
                                                                mv.visitVarInsn(Opcodes.ALOAD, 0);
                                                                // withSystem pops that reference and this and pushes
                                                                // a DefaultDispatcherPrerequisites, so the stack
                                                                // depth is unchanged and the following code uses the
                                                                // returned object in place of the one just
                                                                // constructed.
                                                                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "akka/dispatch/DefaultDispatcherPrerequisites", "withSystem", "(Lakka/actor/ActorSystemImpl;)Lakka/dispatch/DefaultDispatcherPrerequisites;", false);
                                                            }
                                                    )
                                            ),
                                    INSTRUMENTED_ACTOR_SYSTEM_IMPL,
                                    "initializeInstrumentation()V"
                            )
                    ).andThen(
                            new CodeInsertingTransformer(
                                    data,
                                    "loadExtensions()V",
                                    new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                    INSTRUMENTED_ACTOR_SYSTEM_IMPL,
                                    "callActorSystemStarted()V"
                            )
                    )
            );
}
