/*
 * Registers one bytecode transformation of Akka's LightArrayRevolverScheduler, shaped by the Akka
 * version carried in AkkaInstrumenterData. The steps are chained with andThen, so they run in a
 * fixed order on the same class. First, two instrumentation fields and an actorSystemStarted
 * method are named for item addition. Then Scala-var style field and accessor members are added,
 * scheduleOnce is replaced while its original is kept, and the nested wrapper classes are added.
 * The version decides where the replacement scheduleOnce comes from and whether the run-on-close
 * wrapper class is added at all.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;

/**
 * Adds instrumentation fields and accessors to the scheduler and wraps scheduleOnce so scheduled
 * tasks and their cancellables are tracked.
 */
public class LightArrayRevolverSchedulerInstrumenter {

    /**
     * JVM internal name (slashes, not dots) of the class being transformed; it is used both as the
     * transform target and as the owner passed to each helper.
     */
    private static final String LIGHT_ARRAY_REVOLVER_SCHEDULER = "akka/actor/LightArrayRevolverScheduler";
    /**
     * Same name as the target class: from 2.6 on, the replacement scheduleOnce is taken from the
     * scheduler class itself.
     */
    private static final String INSTRUMENTED_LIGHT_ARRAY_REVOLVER_SCHEDULER = "akka/actor/LightArrayRevolverScheduler";
    /**
     * Source of the replacement scheduleOnce for Akka versions below 2.6.
     */
    private static final String INSTRUMENTED_LIGHT_ARRAY_REVOLVER_SCHEDULER_2_5 = "akka/actor/LightArrayRevolverScheduler25";

    /**
     * Method name plus JVM descriptor: it takes an ActorSystem and returns void.
     */
    private static final String ACTOR_SYSTEM_STARTED_METHOD = "actorSystemStarted(Lakka/actor/ActorSystem;)V";

    private static final String HAS_INSTRUMENTATION_VAR = "hasInstrumentation";
    /**
     * JVM descriptor for boolean, paired with the flag field name above.
     */
    private static final String HAS_INSTRUMENTATION_TYPE = "Z";

    private static final String INSTRUMENTATION_VAR = "instrumentation";
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/scheduler/AkkaSchedulerInstrumentation;";

    /**
     * Only this exact overload of scheduleOnce (FiniteDuration, Runnable, ExecutionContext,
     * returning Cancellable) is matched for replacement.
     */
    private static final String METHOD_SCHEDULE_ONCE = "scheduleOnce(Lscala/concurrent/duration/FiniteDuration;Ljava/lang/Runnable;Lscala/concurrent/ExecutionContext;)Lakka/actor/Cancellable;";

    /**
     * Nested classes use the $ separator in their internal names; each name here is passed to
     * Helpers.addClass.
     */
    private static final String RUNNABLE_WRAPPER_CLASS = "akka/actor/LightArrayRevolverScheduler$RunnableWrapper";
    private static final String RUNNABLE_RUN_ON_CLOSE_WRAPPER_CLASS = "akka/actor/LightArrayRevolverScheduler$RunnableRunOnCloseWrapper";
    private static final String CANCELLABLE_WRAPPER_CLASS = "akka/actor/LightArrayRevolverScheduler$CancellableWrapper";

    /**
     * Both version checks compare against the same constant, so they always agree. For example, a
     * 2.5 version compares below it, which selects the 2.5 source class and skips the run-on-close
     * wrapper. A version equal to 2.6 compares as 0, so it takes the unsuffixed source class and
     * adds that wrapper.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> {
                // The same version check drives both the replacement source and whether the
                // run-on-close wrapper is added.
                final boolean isAkka26OrNewer = data.getVersion().compareTo(AkkaVersions.AKKA_26_VERSION) >= 0;
                // Akka versions before 2.6 take the scheduleOnce replacement from a separate class
                final String schedulerClassName = data.getVersion().compareTo(AkkaVersions.AKKA_26_VERSION) < 0 ?
                        INSTRUMENTED_LIGHT_ARRAY_REVOLVER_SCHEDULER_2_5 : INSTRUMENTED_LIGHT_ARRAY_REVOLVER_SCHEDULER;

                // Only the scheduler class is transformed here; the field names are given as plain
                // names in the item list and again with their descriptors to the accessor helper.
                return builder
                        .transform(LIGHT_ARRAY_REVOLVER_SCHEDULER,
                                new ItemAddingTransformer(
                                        data,
                                        Arrays.asList(
                                                new NameAndAccess(HAS_INSTRUMENTATION_VAR, Helpers.Access.PRIVATE_FINAL),
                                                new NameAndAccess(INSTRUMENTATION_VAR, Helpers.Access.PRIVATE_FINAL)
                                        ),
                                        Arrays.asList(
                                                new NameAndAccess(ACTOR_SYSTEM_STARTED_METHOD)
                                        ),
                                        LIGHT_ARRAY_REVOLVER_SCHEDULER)
                                        .andThen(Helpers.addScalaVarFieldsAndMethods(data, LIGHT_ARRAY_REVOLVER_SCHEDULER, false, Helpers.Access.PRIVATE,
                                                INSTRUMENTATION_VAR, INSTRUMENTATION_TYPE,
                                                HAS_INSTRUMENTATION_VAR, HAS_INSTRUMENTATION_TYPE))
                                        .andThen(
                                                Helpers.replaceMethodAndKeepOriginal(
                                                        data, schedulerClassName, Helpers.PREPEND_ORIGINAL, METHOD_SCHEDULE_ONCE)
                                        )
                                        .andThen(Helpers.addClass(data, RUNNABLE_WRAPPER_CLASS))
                                        .andThenIf(isAkka26OrNewer, Helpers.addClass(data, RUNNABLE_RUN_ON_CLOSE_WRAPPER_CLASS))
                                        .andThen(Helpers.addClass(data, CANCELLABLE_WRAPPER_CLASS))
                        )
                        ;
            };
}
