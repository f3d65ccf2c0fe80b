/*
 * Registers bytecode transformations on the Scala standard library's promise and future classes,
 * picking which classes and methods to patch from the Scala version in the instrumenter data. Each
 * patch adds fields, accessors, hook methods or classes, or it wraps, replaces, redirects or
 * chains calls into existing methods. Two fields are added to each concrete promise class: a
 * metadata object and a volatile context-disabled flag. The hooks run where a future is created,
 * completed, gets a callback, or has its body scheduled. The instrumentation object itself lives
 * on the Promise companion.
 */
package cinnamon.agent.scala.future;

import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

/**
 * Holds only constants and static builders, so no instance is ever needed; the public entry point
 * is the static instance field.
 */
public class PromiseInstrumenter {
    /**
     * Class names use the JVM internal slash form, and a "$" suffix or infix marks a Scala
     * companion object or nested class.
     */
    private final static String IMPL_PROMISE = "scala/concurrent/impl/Promise";

    private final static String IMPL_PROMISE_OBJECT = "scala/concurrent/impl/Promise$";

    private final static String DEFAULT_PROMISE = "scala/concurrent/impl/Promise$DefaultPromise";

    private final static String KEPT_PROMISE = "scala/concurrent/impl/Promise$KeptPromise";

    private final static String KEPT_PROMISE_OBJECT = "scala/concurrent/impl/Promise$KeptPromise$";

    private final static String KEPT_PROMISE_KEPT = "scala/concurrent/impl/Promise$KeptPromise$Kept";

    private final static String KEPT_PROMISE_SUCCESSFUL = "scala/concurrent/impl/Promise$KeptPromise$Successful";

    private final static String KEPT_PROMISE_FAILED = "scala/concurrent/impl/Promise$KeptPromise$Failed";

    private final static String TRANSFORMATION = "scala/concurrent/impl/Promise$Transformation";

    /**
     * Added members use the cnm prefix. Types are given as JVM field descriptors, such as "L...;"
     * for a reference type.
     */
    private final static String INSTRUMENTATION_FIELD = "cnmInstrumentation";

    private final static String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/scala/future/ScalaFutureInstrumentation;";

    private final static String HAS_INSTRUMENTATION_FIELD = "cnmHasInstrumentation";

    /**
     * "Z" is the JVM descriptor for boolean.
     */
    private final static String BOOLEAN_TYPE = "Z";

    /**
     * Method constants join the name and the JVM method descriptor, here no arguments and a void
     * return.
     */
    private final static String INITIALIZE_INSTRUMENTATION = "cnmInitializeInstrumentation()V";

    private final static String METADATA_FIELD = "cnmMetadata";

    private final static String OBJECT_TYPE = "Ljava/lang/Object;";

    private final static String CONTEXT_DISABLED_FIELD = "cnmContextDisabled";

    private final static String CONTEXT_DISABLED_TYPE = "Z";

    private final static String DISABLE_CONTEXT_METHOD = "cnmDisableContext(Lscala/concurrent/Future;)Lscala/concurrent/Future;";

    private final static String INITIALIZE_PROMISE = "cnmInitializePromise()V";

    private final static String TRY_TYPE = "Lscala/util/Try;";

    private final static String SUCCESS_TYPE = "Lscala/util/Success;";

    private final static String FAILURE_TYPE = "Lscala/util/Failure;";

    private final static String TRY_CLASS = "scala/util/Try";

    private final static String RESOLVE_TRY_METHOD = "resolveTry";

    /**
     * Patched only in the 2.11 and 2.12 DefaultPromise, where the completion hook is chained after
     * the resolveTry call inside it.
     */
    private final static String TRY_COMPLETE_METHOD = "tryComplete(Lscala/util/Try;)Z";

    private final static String FUTURE_COMPLETING_METHOD = "cnmFutureCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";

    /**
     * Used in place of FUTURE_COMPLETING_METHOD for the pre-2.12 KeptPromise constructor, which is
     * patched at construction rather than at tryComplete.
     */
    private final static String FUTURE_CREATED_AND_COMPLETING_METHOD = "cnmFutureCreatedAndCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";

    private final static String CALLBACK_RUNNABLE = "scala/concurrent/impl/CallbackRunnable";

    private final static String FUTURE_FIELD = "cnmFuture";

    private final static String FUTURE_TYPE = "Lscala/concurrent/Future;";

    private final static String CONTEXT_FIELD = "cnmContext";

    private final static String SCHEDULED_CONTEXT_FIELD = "cnmScheduledContext";

    private final static String EXECUTE_WITH_VALUE_METHOD = "executeWithValue(Lscala/util/Try;)V";

    private final static String RUN_METHOD = "run()V";

    private final static String ON_COMPLETE_METHOD = "onComplete(Lscala/Function1;Lscala/concurrent/ExecutionContext;)V";

    private final static String EXECUTION_CONTEXT_TYPE = "Lscala/concurrent/ExecutionContext;";

    private final static String FUNCTION1_TYPE = "Lscala/Function1;";

    /**
     * Concatenates to "Lscala/concurrent/ExecutionContext;Lscala/Function1;", the parameter list
     * given to Helpers.initMethod to match the CallbackRunnable constructor call inside
     * onComplete.
     */
    private final static String CALLBACK_RUNNABLE_INIT_TYPES = EXECUTION_CONTEXT_TYPE + FUNCTION1_TYPE;

    /**
     * Added to CallbackRunnable. It takes the promise and returns the runnable, so it can stand in
     * the chain where the constructed runnable is expected.
     */
    private final static String FUTURE_CALLBACK_ADDED_METHOD = "cnmFutureCallbackAdded(Lscala/concurrent/Future;)Lscala/concurrent/impl/CallbackRunnable;";

    private final static String IMPL_FUTURE_OBJECT = "scala/concurrent/impl/Future$";

    private final static String PROMISE_COMPLETING_RUNNABLE = "scala/concurrent/impl/Future$PromiseCompletingRunnable";

    private final static String EXECUTOR_FIELD = "cnmExecutor";

    private final static String FUTURE_APPLY_METHOD = "apply(Lscala/Function0;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";

    /**
     * The single Function0 parameter of the PromiseCompletingRunnable constructor that
     * Future.apply calls before 2.12.
     */
    private final static String PROMISE_COMPLETING_RUNNABLE_INIT_TYPES = "Lscala/Function0;";

    private final static String FUTURE_RUNNABLE_SCHEDULED_METHOD = "cnmFutureRunnableScheduled(Lscala/concurrent/ExecutionContext;)Lscala/concurrent/impl/Future$PromiseCompletingRunnable;";

    private final static String FUTURE_OBJECT = "scala/concurrent/Future$";

    private final static String INSTRUMENTED_FUTURE_OBJECT = "scala/concurrent/InstrumentedFuture$";

    private final static String INSTRUMENTED_PROMISE_COMPLETER = "scala/concurrent/InstrumentedPromiseCompleter";

    /**
     * The 2.13 initializer takes an Object, paired with the insertInitialization overload given
     * OBJECT_TYPE in the 2.13 branch.
     */
    private final static String INITIALIZE_PROMISE_213 = "cnmInitializePromise(Ljava/lang/Object;)V";

    private final static String SUBMIT_WITH_VALUE_METHOD = "submitWithValue(Lscala/util/Try;)Lscala/concurrent/impl/Promise$Transformation;";

    /**
     * Replaced in 2.13 DefaultPromise with the original kept, and its calls inside completeWith
     * are redirected.
     */
    private static final String TRY_COMPLETE0_METHOD = "tryComplete0(Ljava/lang/Object;Lscala/util/Try;)Z";

    private static final String COMPLETE_WITH_METHOD = "completeWith(Lscala/concurrent/Future;)Lscala/concurrent/impl/Promise$DefaultPromise;";

    /**
     * Local 1 of DefaultPromise.completeWith is its Future parameter. It is passed as the extra
     * argument when the tryComplete0 call inside completeWith is redirected.
     */
    private static final Helpers.VarInsn[] COMPLETE_WITH_ARG = new Helpers.VarInsn[]{Helpers.VarInsn.aload(1)};

    /**
     * Same parameters as tryComplete0 plus a trailing Future, which is filled from
     * COMPLETE_WITH_ARG when a tryComplete0 call inside completeWith is redirected here.
     */
    private static final String CNM_SYNC_COMPLETE_WITH_METHOD = "cnmSyncCompleteWith(Ljava/lang/Object;Lscala/util/Try;Lscala/concurrent/Future;)Z";

    /**
     * Unlike the CallbackRunnable hook, this one returns void, because in 2.13 it is only added to
     * Transformation and no chained call uses its result.
     */
    private final static String TRANSFORMATION_FUTURE_CALLBACK_ADDED_METHOD = "cnmFutureCallbackAdded(Lscala/concurrent/Future;)V";

    private static final String CALLBACKS_TYPE = "Lscala/concurrent/impl/Promise$Callbacks;";

    private static final String DISPATCH_OR_ADD_CALLBACKS_METHOD = "dispatchOrAddCallbacks(Ljava/lang/Object;Lscala/concurrent/impl/Promise$Callbacks;)Lscala/concurrent/impl/Promise$Callbacks;";

    /**
     * Replaced in 2.13 together with apply, both pointing at the same-signature method on
     * InstrumentedFuture$.
     */
    private static final String FUTURE_DELEGATE_METHOD = "delegate(Lscala/Function0;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";

    /**
     * Local 0 is the receiver of the patched instance method. Hooks that take this list get the
     * promise or runnable itself as their argument.
     */
    private static final int[] ALOAD_THIS = new int[]{0};

    /**
     * Receives the agent builder and instrumenter data, and returns the builder with every
     * transform for the detected Scala version chained on. Each transform call yields a builder
     * that must be reassigned, or the registration is lost.
     */
    public final static TransformerAdder<ScalaFutureInstrumenter.ScalaFutureInstrumenterData> instance = (builder, data) -> {
        final Version scalaVersion = data.getScalaVersion();

        // Starts as the input builder so that a version matching no branch returns it untouched.
        AgentBuilder.TransformerBuilder currentBuilder = builder;

        // Scala 2.11 and 2.12 share the impl.Promise layout patched in this branch; 2.13 reworked
        // the promise internals, so it gets the separate branch below. Versions at or above 2.14
        // match neither branch, and the builder comes back unchanged.
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
            // For 2.11 and 2.12, impl.Promise gets only the metadata and flag accessors and
            // mutators, while DefaultPromise gets the backing fields, initialization, the
            // completion hook and the callback hook. CallbackRunnable gets three private final
            // fields for the future, context and scheduled context, plus its hook, and its
            // executeWithValue and run methods are wrapped. The Promise$ object carries the
            // instrumentation and its has-instrumentation flag.
            currentBuilder = currentBuilder
                    .transform(IMPL_PROMISE_OBJECT, Helpers.addScalaFinalVarsNoArgsInit(data, IMPL_PROMISE_OBJECT, INITIALIZE_INSTRUMENTATION, INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE, HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE).
                            andThen(Helpers.addMethods(data, DISABLE_CONTEXT_METHOD)))
                    .transform(IMPL_PROMISE, addMetadataAccess(data, IMPL_PROMISE).
                            andThen(addContextDisabledAccess(data, IMPL_PROMISE)))
                    .transform(DEFAULT_PROMISE,
                            addMetadataField(data, DEFAULT_PROMISE).
                                    andThen(addContextDisabled(data, DEFAULT_PROMISE)).
                                    andThen(Helpers.insertInitialization(data, DEFAULT_PROMISE, INITIALIZE_PROMISE)).
                                    andThen(insertFutureCompletingCall(data, DEFAULT_PROMISE, TRY_COMPLETE_METHOD,
                                            RESOLVE_TRY_METHOD, FUTURE_COMPLETING_METHOD)).
                                    andThen(insertFutureCallbackAddedCall(data, DEFAULT_PROMISE)))
                    .transform(CALLBACK_RUNNABLE, Helpers.addFields(data, CALLBACK_RUNNABLE, Helpers.Access.PRIVATE_FINAL, FUTURE_FIELD, FUTURE_TYPE, CONTEXT_FIELD, OBJECT_TYPE, SCHEDULED_CONTEXT_FIELD, OBJECT_TYPE).andThen(Helpers.addMethod(data, CALLBACK_RUNNABLE, FUTURE_CALLBACK_ADDED_METHOD)).andThen(Helpers.wrapMethods(data, CALLBACK_RUNNABLE, EXECUTE_WITH_VALUE_METHOD, RUN_METHOD)));

            // Below 2.12, Future.apply builds a PromiseCompletingRunnable and KeptPromise is a
            // single class. 2.12 replaces both with the Future$ apply method and the nested
            // KeptPromise.Kept, Successful and Failed classes, so each range patches different
            // types.
            if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
                // Before 2.12, Future$ apply chains the runnable-scheduled hook after building a
                // PromiseCompletingRunnable, which gains executor and context fields and a wrapped
                // run. KeptPromise gets both the created-and-completing hook in its Try
                // constructor and the callback hook in onComplete.
                currentBuilder = currentBuilder
                        .transform(IMPL_FUTURE_OBJECT, insertFutureRunnableScheduledCall(data, IMPL_FUTURE_OBJECT, FUTURE_APPLY_METHOD))
                        .transform(PROMISE_COMPLETING_RUNNABLE, Helpers.addFields(data, PROMISE_COMPLETING_RUNNABLE, Helpers.Access.PRIVATE_FINAL, EXECUTOR_FIELD, EXECUTION_CONTEXT_TYPE, CONTEXT_FIELD, OBJECT_TYPE)
                                .andThen(Helpers.addMethod(data, PROMISE_COMPLETING_RUNNABLE, FUTURE_RUNNABLE_SCHEDULED_METHOD))
                                .andThen(Helpers.wrapMethods(data, PROMISE_COMPLETING_RUNNABLE, RUN_METHOD)))
                        .transform(KEPT_PROMISE,
                                addMetadataField(data, KEPT_PROMISE)
                                        .andThen(addContextDisabled(data, KEPT_PROMISE))
                                        .andThen(insertFutureCompletingCall(data, KEPT_PROMISE, Helpers.initMethod(TRY_TYPE),
                                                RESOLVE_TRY_METHOD, FUTURE_CREATED_AND_COMPLETING_METHOD))
                                        .andThen(insertFutureCallbackAddedCall(data, KEPT_PROMISE)));
            } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                // In 2.12, Future.apply is replaced by the same-signature method on
                // InstrumentedFuture$, and InstrumentedPromiseCompleter is added next to it. Kept
                // gets only the callback hook. Successful and Failed have their constructors
                // replaced and gain the metadata and flag fields.
                currentBuilder = currentBuilder
                        .transform(FUTURE_OBJECT, Helpers.replaceMethod(data, FUTURE_APPLY_METHOD, INSTRUMENTED_FUTURE_OBJECT, FUTURE_APPLY_METHOD).
                                andThen(Helpers.addClass(data, INSTRUMENTED_PROMISE_COMPLETER)))
                        .transform(KEPT_PROMISE_KEPT, insertFutureCallbackAddedCall(data, KEPT_PROMISE_KEPT))
                        .transform(KEPT_PROMISE_SUCCESSFUL, Helpers.replaceMethod(data, Helpers.initMethod(SUCCESS_TYPE), KEPT_PROMISE_SUCCESSFUL, Helpers.initMethod(SUCCESS_TYPE)).
                                andThen(addMetadataField(data, KEPT_PROMISE_SUCCESSFUL)).
                                andThen(addContextDisabled(data, KEPT_PROMISE_SUCCESSFUL)))
                        .transform(KEPT_PROMISE_FAILED, Helpers.replaceMethod(data, Helpers.initMethod(FAILURE_TYPE), KEPT_PROMISE_FAILED, Helpers.initMethod(FAILURE_TYPE)).
                                andThen(addMetadataField(data, KEPT_PROMISE_FAILED)).
                                andThen(addContextDisabled(data, KEPT_PROMISE_FAILED)));
            }
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
            // In 2.13, the Promise$ fields are private static final and initialized by an inserted
            // call. DefaultPromise wraps dispatchOrAddCallbacks and keeps tryComplete0 reachable.
            // cnmSyncCompleteWith is added in the same chain as the redirect that targets it.
            // Transformation plays the runnable role, with four fields including the executor, and
            // wraps submitWithValue and run.
            currentBuilder = currentBuilder
                    .transform(IMPL_PROMISE_OBJECT, Helpers.addScalaVarFieldsAndMethods(data, IMPL_PROMISE_OBJECT, true, Helpers.Access.PRIVATE_STATIC_FINAL, INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE, HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE).
                            andThen(Helpers.insertInitialization(data, IMPL_PROMISE_OBJECT, INITIALIZE_INSTRUMENTATION)).
                            andThen(Helpers.addMethods(data, DISABLE_CONTEXT_METHOD)))
                    .transform(FUTURE_OBJECT, Helpers.replaceMethod(data, FUTURE_APPLY_METHOD, INSTRUMENTED_FUTURE_OBJECT, FUTURE_APPLY_METHOD).
                            andThen(Helpers.replaceMethod(data, FUTURE_DELEGATE_METHOD, INSTRUMENTED_FUTURE_OBJECT, FUTURE_DELEGATE_METHOD)).
                            andThen(Helpers.addClass(data, INSTRUMENTED_PROMISE_COMPLETER)))
                    .transform(DEFAULT_PROMISE,
                            addMetadataField(data, DEFAULT_PROMISE).
                                    andThen(addContextDisabled(data, DEFAULT_PROMISE)).
                                    andThen(Helpers.insertInitialization(data, DEFAULT_PROMISE, OBJECT_TYPE, INITIALIZE_PROMISE_213)).
                                    andThen(Helpers.wrapMethods(data, DEFAULT_PROMISE, DISPATCH_OR_ADD_CALLBACKS_METHOD)).
                                    andThen(Helpers.replaceMethodAndKeepOriginal(data, TRY_COMPLETE0_METHOD)).
                                    andThen(Helpers.addMethod(data, CNM_SYNC_COMPLETE_WITH_METHOD)).
                                    andThen(Helpers.redirectCall(data, DEFAULT_PROMISE, COMPLETE_WITH_METHOD, DEFAULT_PROMISE, TRY_COMPLETE0_METHOD, COMPLETE_WITH_ARG, CNM_SYNC_COMPLETE_WITH_METHOD))
                    )
                    .transform(TRANSFORMATION,
                            Helpers.addFields(data, TRANSFORMATION, Helpers.Access.PRIVATE_FINAL, FUTURE_FIELD, FUTURE_TYPE, CONTEXT_FIELD, OBJECT_TYPE, SCHEDULED_CONTEXT_FIELD, OBJECT_TYPE, EXECUTOR_FIELD, EXECUTION_CONTEXT_TYPE).
                                            andThen(Helpers.addMethod(data, TRANSFORMATION, TRANSFORMATION_FUTURE_CALLBACK_ADDED_METHOD)).
                                            andThen(Helpers.wrapMethods(data, TRANSFORMATION, SUBMIT_WITH_VALUE_METHOD, RUN_METHOD)));

        }

        return currentBuilder;
    };

    /**
     * Used only on impl.Promise, where the metadata is exposed through Scala accessors and
     * mutators rather than added as a var as in the concrete classes.
     */
    private static AgentBuilder.Transformer addMetadataAccess(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
        return Helpers.addScalaAccessorsAndMutators(data, className, METADATA_FIELD, OBJECT_TYPE);
    }

    /**
     * Adds the metadata as a Scala var of type Object to a concrete promise class. Every class
     * passed to it also receives addContextDisabled.
     */
    private static AgentBuilder.Transformer addMetadataField(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
        return Helpers.addScalaVars(data, className, METADATA_FIELD, OBJECT_TYPE);
    }

    /**
     * Used only on impl.Promise, mirroring addMetadataAccess for the boolean context-disabled
     * flag.
     */
    private static AgentBuilder.Transformer addContextDisabledAccess(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
        return Helpers.addScalaAccessorsAndMutators(data, className, CONTEXT_DISABLED_FIELD, CONTEXT_DISABLED_TYPE);
    }

    /**
     * Applied to DefaultPromise in both version branches and to KeptPromise, Successful and Failed
     * in their own ranges.
     */
    private static AgentBuilder.Transformer addContextDisabled(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
        // The context-disabled flag is a private volatile field. It can be set on one thread and
        // read on another that runs callbacks.
        return Helpers.addScalaVarFieldsAndMethods(data, className, true, Helpers.Access.PRIVATE_VOLATILE, CONTEXT_DISABLED_FIELD, CONTEXT_DISABLED_TYPE);
    }

    /**
     * The hook is chained after the call to privateMethodName inside methodSignature. Its
     * signature takes the Future and returns a Try, so the resolved value flows through the hook
     * before completion goes on.
     */
    private static CodeInsertingTransformer insertFutureCompletingCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className, String methodSignature,
                                                                       String privateMethodName, String futureCompletingSignature) {

        // resolveTry is private in the Promise companion, and its reachable name depends on the
        // Scala version, so it is looked up rather than hard-coded. The same lookup serves both
        // tryComplete and the KeptPromise constructor.
        final String privateMethod = new cinnamon.agent.core.scala.Class(data.getScalaVersion(), IMPL_PROMISE).getReachablePrivateMethod(privateMethodName, TRY_TYPE, TRY_TYPE);

        // The hook call is placed after the private method's call owned by the Promise$ object.
        // ALOAD_THIS passes the promise as the hook's Future argument, and TRY_CLASS with the hook
        // signature describe the chained call. For 2.12 DefaultPromise, tryComplete(Try) resolves
        // the Try, and cnmFutureCompleting then sees this promise.
        return Helpers.insertChainCall(data, className, methodSignature, IMPL_PROMISE_OBJECT, privateMethod, ALOAD_THIS, TRY_CLASS, futureCompletingSignature);
    }

    /**
     * The hook runs after onComplete constructs its CallbackRunnable(ExecutionContext, Function1).
     * It receives the promise and returns the runnable, so the runnable can record which future it
     * serves.
     */
    private static CodeInsertingTransformer insertFutureCallbackAddedCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className) {
        // Every class passed here is patched in a branch below 2.13, where CallbackRunnable also
        // gets the cnmFutureCallbackAdded method this chain calls.
        return Helpers.insertChainCall(data, className, ON_COMPLETE_METHOD, CALLBACK_RUNNABLE, Helpers.initMethod(CALLBACK_RUNNABLE_INIT_TYPES), ALOAD_THIS, CALLBACK_RUNNABLE, FUTURE_CALLBACK_ADDED_METHOD);
    }

    private static CodeInsertingTransformer insertFutureRunnableScheduledCall(ScalaFutureInstrumenter.ScalaFutureInstrumenterData data, String className, String methodSignature) {
        // In the Future$ apply(Function0, ExecutionContext) instance method, local 0 is the
        // module, 1 the body and 2 the ExecutionContext. So the new runnable receives the executor
        // it will be scheduled on.
        final int[] argValues = new int[]{2};
        // ALOAD_THIS is not used here because the hook needs the ExecutionContext, not the module.
        // The hook method is added to PromiseCompletingRunnable in the same pre-2.12 branch that
        // calls this.
        return Helpers.insertChainCall(data, className, methodSignature, PROMISE_COMPLETING_RUNNABLE, Helpers.initMethod(PROMISE_COMPLETING_RUNNABLE_INIT_TYPES), argValues, PROMISE_COMPLETING_RUNNABLE, FUTURE_RUNNABLE_SCHEDULED_METHOD);
    }
}
