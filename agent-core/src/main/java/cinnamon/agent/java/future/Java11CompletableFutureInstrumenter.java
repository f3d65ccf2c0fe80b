/*
 * Collects JVM internal names and method descriptor strings for CompletableFuture, its nested
 * completion classes and the JDK types they use, then exposes a TransformerAdder that turns them
 * into bytecode transformers. Nested holder classes build descriptors at class-init time through
 * Helpers and the small voidMethod, booleanMethod and objectMethod wrappers. The factory classes
 * CompletionDirect, CompletionRedirect and AsyncClass each derive several related descriptors from
 * one short class name. The instance lambda then registers transformer chains on the builder, one
 * per target class, passes the same data object to every Helpers call, and returns the builder.
 */
package cinnamon.agent.java.future;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static cinnamon.agent.core.util.Helpers.BOOLEAN_TYPE;
import static cinnamon.agent.core.util.Helpers.INT_TYPE;
import static cinnamon.agent.core.util.Helpers.OBJECT_CLASS;
import static cinnamon.agent.core.util.Helpers.OBJECT_TYPE;
import static cinnamon.agent.core.util.Helpers.VOID_TYPE;
import static cinnamon.agent.core.util.Helpers.objectType;
import static cinnamon.agent.core.util.Helpers.objectTypes;

/**
 * Holds no state of its own: every member is a static constant or the instance lambda, so all
 * descriptors are fixed once this class and its nested holders are initialized.
 */
public class Java11CompletableFutureInstrumenter {
    /**
     * Names here are slash-separated internal names such as java/lang/Object, not descriptors;
     * they go through objectTypes or objectType whenever a descriptor is needed.
     */
    static class JavaLang {
        static final String Object = "java/lang/Object";
        static final String Runnable = "java/lang/Runnable";
        static final String Throwable = "java/lang/Throwable";
    }

    static class JavaUtilFunction {
        static final String BiConsumer = "java/util/function/BiConsumer";
        static final String BiFunction = "java/util/function/BiFunction";
        static final String Consumer = "java/util/function/Consumer";
        static final String Function = "java/util/function/Function";
        static final String Supplier = "java/util/function/Supplier";
    }

    /**
     * Only its type string is used, as the field type of the CNM_CONTEXT field added to
     * CompletableFuture.
     */
    static class VarHandle {
        static final String name = "java/lang/invoke/VarHandle";
        static final String type = Helpers.objectType(name);
    }

    /**
     * execute is the call that every redirectCallStatically step below looks for; it is built as a
     * void method taking one Runnable.
     */
    static class Executor {
        static final String name = "java/util/concurrent/Executor";
        static final String type = Helpers.objectType(name);
        static final String execute = voidMethod("execute", JavaLang.Runnable);
    }

    /**
     * Its type string is the field type of cnmInstrumentation, which is added to
     * CompletableFuture.
     */
    static class JavaFutureInstrumentation {
        static final String name = "cinnamon/instrument/java/future/JavaFutureInstrumentation";
        static final String type = Helpers.objectType(name);
    }

    /**
     * Each of these three wrappers passes the argument internal names through objectTypes and adds
     * a fixed return type, so callers list class names instead of writing descriptors.
     */
    static String voidMethod(String name, String... args) {
        return Helpers.method(name, objectTypes(args), VOID_TYPE);
    }

    static String booleanMethod(String name, String... args) {
        return Helpers.method(name, objectTypes(args), BOOLEAN_TYPE);
    }

    static String objectMethod(String name, String... args) {
        return Helpers.method(name, objectTypes(args), OBJECT_TYPE);
    }

    static class CompletionStage {
        static final String name = "java/util/concurrent/CompletionStage";
        static final String type = objectType(name);
    }

    /**
     * Central table of member names and descriptors for CompletableFuture. Static fields
     * initialize in textual order, so cnmCompletionMethods and asyncClasses must stay below the
     * fields they read. If cnmCompletionMethods came first, it would stream a null list and throw.
     * If asyncClasses came first, its list would hold nulls.
     */
    static class CompletableFuture {
        static final String name = "java/util/concurrent/CompletableFuture";
        static final String type = objectType(name);
        /**
         * Added fields are written as a name constant followed by its type constant, and the
         * transformer passes them to Helpers.addFields as consecutive name/type pairs.
         */
        static final String cnmEnabled = "cnmEnabled";
        static final String cnmEnabledType = BOOLEAN_TYPE;
        static final String cnmInstrumentation = "cnmInstrumentation";
        static final String cnmInstrumentationType = JavaFutureInstrumentation.type;
        static final String cnmMetadata = "cnmMetadata";
        static final String cnmMetadataType = OBJECT_TYPE;
        static final String cnmInitialize = voidMethod("cnmInitialize");
        static final String cnmInitializeWithResult = voidMethod("cnmInitializeWithResult");
        /**
         * Argument descriptor, a single Object, that is passed together with
         * cnmInitializeWithResult to the second insertInitialization step; the first step passes
         * cnmInitialize without one.
         */
        static final String initWithResultArgs = OBJECT_TYPE;
        static final String _cnmContext = "_cnmContext";
        static final String _cnmContextType = OBJECT_TYPE;
        static final String _cnmContextDisabled = "_cnmContextDisabled";
        static final String _cnmContextDisabledType = BOOLEAN_TYPE;
        /**
         * Static field typed as VarHandle; cnmStaticInitialize is registered right after it as the
         * static initialization hook.
         */
        static final String CNM_CONTEXT = "CNM_CONTEXT";
        static final String CNM_CONTEXT_TYPE = VarHandle.type;
        static final String cnmStaticInitialize = voidMethod("cnmStaticInitialize");
        static final String cnmExceptional = booleanMethod("cnmExceptional", JavaLang.Object);
        static final String cnmCompleting = booleanMethod("cnmCompleting");
        static final String cnmContext = objectMethod("cnmContext");
        static final String cnmCompletingContext = objectMethod("cnmCompletingContext", CompletableFuture.name);
        /**
         * Built with Helpers.method directly because it has an empty parameter list and returns
         * CompletableFuture rather than void, boolean or Object.
         */
        static final String cnmDisableContext = Helpers.method("cnmDisableContext", "", CompletableFuture.type);
        static final String cnmCallbackAdded = objectMethod("cnmCallbackAdded", Executor.name);
        static final String cnmCallbackContext = objectMethod("cnmCallbackContext", CompletableFuture.Completion.name, Executor.name);
        static final String cnmCallbackScheduled = objectMethod("cnmCallbackScheduled", CompletableFuture.Completion.name, Executor.name, CompletableFuture.name);
        static final String cnmCallbackScheduledWith = objectMethod("cnmCallbackScheduledWith", CompletableFuture.Completion.name);
        /**
         * These descriptors are concatenated by hand because they mix object parameters with int
         * and boolean ones, which the objectTypes wrappers cannot express. For example,
         * cnmCallbackStarted takes a Completion, an Executor, an int, a boolean and a
         * CompletableFuture, and returns Object.
         */
        static final String cnmCallbackStarted = Helpers.method("cnmCallbackStarted", CompletableFuture.Completion.type + Executor.type + INT_TYPE + BOOLEAN_TYPE + CompletableFuture.type, OBJECT_TYPE);
        static final String cnmCallbackStartedWith = Helpers.method("cnmCallbackStartedWith", CompletableFuture.Completion.type + INT_TYPE + BOOLEAN_TYPE, OBJECT_TYPE);
        static final String cnmCallbackStartedWithJoin = Helpers.method("cnmCallbackStartedWithJoin", CompletableFuture.Completion.type + INT_TYPE + BOOLEAN_TYPE + CompletableFuture.type, OBJECT_TYPE);
        static final String cnmCallbackStartedNow = objectMethod("cnmCallbackStartedNow", Executor.name);
        static final String cnmRelayStarted = objectMethod("cnmRelayStarted");
        static final String cnmCallbackCompleted = Helpers.method("cnmCallbackCompleted", CompletableFuture.Completion.type + Executor.type + INT_TYPE + BOOLEAN_TYPE + OBJECT_TYPE, VOID_TYPE);
        static final String cnmCallbackCompletedWith = Helpers.method("cnmCallbackCompletedWith", CompletableFuture.Completion.type + INT_TYPE + BOOLEAN_TYPE + OBJECT_TYPE, VOID_TYPE);
        static final String cnmCallbackCompletedNow = voidMethod("cnmCallbackCompletedNow", Executor.name, JavaLang.Object);
        static final String cnmRelayCompleted = voidMethod("cnmRelayCompleted", JavaLang.Object);
        static final String cnmRunnableScheduled = objectMethod("cnmRunnableScheduled", Executor.name);
        static final String cnmRunnableStarted = objectMethod("cnmRunnableStarted", Executor.name, OBJECT_CLASS);
        static final String cnmRunnableCompleted = voidMethod("cnmRunnableCompleted", Executor.name, OBJECT_CLASS);
        /**
         * Six completion entry points wrapped together by one wrapMethods call; completeThrowable
         * appears twice because its one- and two-argument overloads differ only in descriptor.
         */
        static final String[] completeMethods = new String[]{
                booleanMethod("internalComplete", JavaLang.Object),
                booleanMethod("completeNull"),
                booleanMethod("completeValue", JavaLang.Object),
                booleanMethod("completeThrowable", JavaLang.Throwable),
                booleanMethod("completeThrowable", JavaLang.Throwable, JavaLang.Object),
                booleanMethod("completeRelay", JavaLang.Object)
        };
        static final String tryPushStack = booleanMethod("tryPushStack", CompletableFuture.Completion.name);
        /**
         * Completion classes whose tryFire is wrapped by the second loop over this list. Only the
         * first three entries get a non-empty directMethod, because only uni with a last parameter
         * supplies one; the first loop skips the rest. For example, uni("Apply", Function) yields
         * class CompletableFuture$UniApply and method uniApplyNow(Object, Executor, Function)
         * returning CompletableFuture.
         */
        static final List<CompletionDirect> completionDirects = Arrays.asList(
                CompletionDirect.uni("Apply", JavaUtilFunction.Function),
                CompletionDirect.uni("Accept", JavaUtilFunction.Consumer),
                CompletionDirect.uni("Run", JavaLang.Runnable),
                CompletionDirect.uni("Relay"),
                CompletionDirect.bi("Relay"),
                CompletionDirect.or("Apply"),
                CompletionDirect.or("Accept"),
                CompletionDirect.or("Run"),
                CompletionDirect.create("AnyOf")
        );

        /**
         * Kept out of completionDirects. Its directMethod, uniComposeStage(Executor, Function)
         * returning CompletableFuture, is handed to replaceMethod, and its class gets a separate
         * transform that redirects completeRelay before wrapping tryFire.
         */
        static final CompletionDirect UniCompose = CompletionDirect.uniOnStage("Compose", JavaUtilFunction.Function);
        static final String cnmCompleteRelayNow = booleanMethod("cnmCompleteRelayNow", JavaLang.Object, CompletableFuture.name);
        static final String completeRelay = booleanMethod("completeRelay", JavaLang.Object);
        /**
         * A single reference load from local slot 8, handed to the UniCompose tryFire redirect
         * together with completeRelay and cnmCompleteRelayNow.
         */
        static final Helpers.VarInsn[] uniComposeFutureLoads = new Helpers.VarInsn[]{Helpers.VarInsn.aload(8)};

        /**
         * Completion classes whose plain method call is redirected both inside their tryFire and
         * inside their stage method on CompletableFuture. Exceptionally is the only entry with
         * isAsync false, so its stage descriptor has no Executor and no execute redirect is added
         * for it.
         */
        static final List<CompletionRedirect> completionRedirects = Arrays.asList(
                CompletionRedirect.uni("WhenComplete", JavaUtilFunction.BiConsumer),
                CompletionRedirect.uni("Handle", JavaUtilFunction.BiFunction),
                CompletionRedirect.uni("Exceptionally", JavaUtilFunction.Function, false),
                CompletionRedirect.bi("Apply", JavaUtilFunction.BiFunction),
                CompletionRedirect.bi("Accept", JavaUtilFunction.BiConsumer),
                CompletionRedirect.bi("Run", JavaLang.Runnable)
        );
        /**
         * Flattens each redirect into its cnm, Fire and Sync descriptors in that order, giving
         * eighteen entries for the six redirects, all added to CompletableFuture by one addMethods
         * call.
         */
        static final String[] cnmCompletionMethods = CompletableFuture.completionRedirects.stream()
                .flatMap(r -> Stream.of(r.cnmMethod, r.cnmFireMethod, r.cnmSyncMethod)).toArray(String[]::new);

        /**
         * Both async classes share the static field names and run descriptor held in AsyncClass;
         * only name, stage and cnmExecute differ per instance.
         */
        static final AsyncClass AsyncSupply = new AsyncClass("AsyncSupply", JavaUtilFunction.Supplier);
        static final AsyncClass AsyncRun = new AsyncClass("AsyncRun", JavaLang.Runnable);
        static final List<AsyncClass> asyncClasses = Arrays.asList(AsyncSupply, AsyncRun);

        /**
         * Its execute call is redirected to AsyncSupply's cnmExecute, the same target used for
         * AsyncSupply's stage method.
         */
        static final String completeAsync = Helpers.method("completeAsync", objectTypes(JavaUtilFunction.Supplier, Executor.name), CompletableFuture.type);
        static final String uniCopyStage = Helpers.method("uniCopyStage", CompletableFuture.type, CompletableFuture.type);
        static final String uniAsMinimalStage = Helpers.method("uniAsMinimalStage", "", CompletableFuture.MinimalStage.type);

        /**
         * Names and types of three fields added to the Completion base class, plus the
         * tryFire(int) descriptor that the transformer wraps or redirects within the concrete
         * completion classes.
         */
        static class Completion {
            static final String name = "java/util/concurrent/CompletableFuture$Completion";
            static final String type = Helpers.objectType(name);
            static final String cnmExecutor = "cnmExecutor";
            static final String cnmExecutorType = Executor.type;
            static final String cnmCallbackContext = "cnmCallbackContext";
            static final String cnmCallbackContextType = OBJECT_TYPE;
            static final String cnmScheduledContext = "cnmScheduledContext";
            static final String cnmScheduledContextType = OBJECT_TYPE;
            static final String tryFire = Helpers.method("tryFire", INT_TYPE, CompletableFuture.type);
        }

        /**
         * cnmExecute and cnmExecuteNow both take an Executor and a UniCompletion; cnmExecute
         * replaces execute inside claim, while cnmExecuteNow replaces it inside the direct and
         * async stage methods.
         */
        static class UniCompletion {
            static final String name = "java/util/concurrent/CompletableFuture$UniCompletion";
            static final String cnmExecute = voidMethod("cnmExecute", Executor.name, CompletableFuture.UniCompletion.name);
            static final String cnmExecuteNow = voidMethod("cnmExecuteNow", Executor.name, CompletableFuture.UniCompletion.name);
            static final String claim = booleanMethod("claim");
        }

        /**
         * initArgs describes a constructor taking an Executor and three CompletableFutures;
         * cnmInitialize is inserted into that constructor's initialization.
         */
        static class BiCompletion {
            static final String name = "java/util/concurrent/CompletableFuture$BiCompletion";
            static final String type = Helpers.objectType(name);
            static final String cnmJoining = "cnmJoining";
            static final String cnmJoiningType = BOOLEAN_TYPE;
            static final String cnmSecondCallbackContext = "cnmSecondCallbackContext";
            static final String cnmSecondCallbackContextType = OBJECT_TYPE;
            static final String initArgs = objectTypes(Executor.name, CompletableFuture.name, CompletableFuture.name, CompletableFuture.name);
            static final String cnmInitialize = voidMethod("cnmInitialize");
            static final String cnmOrSwitch = voidMethod("cnmOrSwitch");
        }

        /**
         * Pairs a nested completion class name with an optional direct method on
         * CompletableFuture; an empty directMethod tells the transformer to skip the execute
         * redirect and method wrap for that class.
         */
        static class CompletionDirect {
            final String name;
            final String directMethod;

            public CompletionDirect(String name, String directMethod) {
                this.name = name;
                this.directMethod = directMethod;
            }

            /**
             * Class name is CompletableFuture$ plus clazz. With a lastParam, the method name is
             * clazz with a lowercased first letter plus methodSuffix, taking openParams Objects,
             * then an Executor, then lastParam, and returning CompletableFuture. A null lastParam
             * leaves directMethod empty whatever openParams is. clazz must be at least one
             * character long or substring throws. Example: uniOnStage("Compose", Function) calls
             * create(0, "UniCompose", Function, "Stage"), giving params Executor, Function and
             * method uniComposeStage.
             */
            public static CompletionDirect create(int openParams, String clazz, String lastParam, String methodSuffix) {
                String name = CompletableFuture.name + "$" + clazz;
                String directMethod = "";
                if (lastParam != null) {
                    String baseName = clazz.substring(0, 1).toLowerCase() + clazz.substring(1);
                    // Length is openParams plus two slots, for the Executor and lastParam, so the
                    // loop fills exactly the leading Object slots.
                    String[] params = new String[openParams + 2];
                    for (int i = 0; i < openParams; i++) {
                        params[i] = JavaLang.Object;
                    }
                    if (lastParam != null) {
                        params[openParams] = Executor.name;
                        params[openParams + 1] = lastParam;
                    }

                    directMethod = Helpers.method(baseName + methodSuffix, objectTypes(params), CompletableFuture.type);
                }

                return new CompletionDirect(name, directMethod);
            }

            /**
             * Used for AnyOf: no open parameters and no last parameter, so only the class name is
             * set.
             */
            public static CompletionDirect create(String clazz) {
                return create(0, clazz, null, "");
            }

            /**
             * Uni variants take one leading Object and use the Now suffix, for example
             * uniRunNow(Object, Executor, Runnable).
             */
            public static CompletionDirect uni(String clazz, String lastParam) {
                return create(1, "Uni" + clazz, lastParam, "Now");
            }

            public static CompletionDirect uni(String clazz) {
                return uni(clazz, null);
            }

            public static CompletionDirect uniOnStage(String clazz, String lastParam) {
                return create(0, "Uni" + clazz, lastParam, "Stage");
            }

            /**
             * bi and or pass no last parameter, so their openParams of 2 never reaches a
             * descriptor and directMethod stays empty.
             */
            public static CompletionDirect bi(String clazz) {
                return create(2, "Bi" + clazz, null, "");
            }

            public static CompletionDirect or(String clazz) {
                return create(2, "Or" + clazz, null, "");
            }
        }

        /**
         * Bundles, for one completion subclass, the plain method, its stage method on
         * CompletableFuture, three cnm replacement descriptors and the local-variable loads that
         * are handed to redirectCall.
         */
        static class CompletionRedirect {
            final String name;
            final String method;
            final String stageMethod;
            final String cnmMethod;
            final String cnmFireMethod;
            final String cnmSyncMethod;
            final Helpers.VarInsn[] tryFireRedirectLoads;
            final Helpers.VarInsn[] stageRedirectLoads;
            final boolean isAsync;

            public CompletionRedirect(String name, String method, String stageMethod, String cnmMethod, String cnmFireMethod, String cnmSyncMethod, Helpers.VarInsn[] tryFireRedirectLoads, Helpers.VarInsn[] stageRedirectLoads, boolean isAsync) {
                this.name = name;
                this.method = method;
                this.stageMethod = stageMethod;
                this.cnmMethod = cnmMethod;
                this.cnmFireMethod = cnmFireMethod;
                this.cnmSyncMethod = cnmSyncMethod;
                this.tryFireRedirectLoads = tryFireRedirectLoads;
                this.stageRedirectLoads = stageRedirectLoads;
                this.isAsync = isAsync;
            }

            /**
             * Every caller passes a non-null lastParam, which fills two slots: lastParam, then the
             * completion class itself. Example: uni("WhenComplete", BiConsumer) gives params
             * Object, BiConsumer, CompletableFuture$UniWhenComplete and method uniWhenComplete
             * returning boolean; the stage method uniWhenCompleteStage takes Executor, BiConsumer
             * and returns CompletableFuture.
             */
            public static CompletionRedirect create(int openParams, String clazz, String lastParam, boolean isAsync) {
                String name = CompletableFuture.name + "$" + clazz;
                String baseName = clazz.substring(0, 1).toLowerCase() + clazz.substring(1);
                String[] params = new String[openParams + (lastParam != null ? 2 : 0)];
                for (int i = 0; i < openParams; i++) {
                    params[i] = JavaLang.Object;
                }
                if (lastParam != null) {
                    params[openParams] = lastParam;
                    params[openParams + 1] = name;
                }

                String method = booleanMethod(baseName, params);
                // Stage parameters start with an Executor only for async redirects and a
                // CompletionStage only when openParams is 2. For biApply that gives Executor,
                // CompletionStage, BiFunction.
                String stageType = (isAsync ? Executor.type : "") + (openParams > 1 ? CompletionStage.type : "") + Helpers.objectType(lastParam);
                String stageMethod = Helpers.method(baseName + "Stage", stageType, CompletableFuture.type);
                // The cnm descriptor appends the completion class again, one CompletableFuture, a
                // second one for bi redirects, and an int. The Fire variant drops the futures. The
                // Sync variant drops the completion and the int but keeps the future, plus a
                // CompletionStage for bi. All three return boolean.
                String cnmParams = objectTypes(params) + Helpers.objectType(name) + CompletableFuture.type + (openParams > 1 ? CompletableFuture.type : "") + INT_TYPE;
                String cnmMethod = Helpers.method("cnm" + clazz, cnmParams, Helpers.BOOLEAN_TYPE);
                String cnmFireParams = objectTypes(params) + Helpers.objectType(name) + INT_TYPE;
                String cnmFireMethod = Helpers.method("cnm" + clazz + "Fire", cnmFireParams, BOOLEAN_TYPE);
                String cnmSyncParams = objectTypes(params) + CompletableFuture.type + (openParams > 1 ? CompletionStage.type : "");
                String cnmSyncMethod = Helpers.method("cnm" + clazz + "Sync", cnmSyncParams, BOOLEAN_TYPE);

                // tryFire(int) is an instance method, so slot 0 holds the completion object and
                // slot 1 its int argument; these two loads feed the redirected call.
                Helpers.VarInsn[] tryFireRedirectLoads = new Helpers.VarInsn[]{Helpers.VarInsn.aload(0), Helpers.VarInsn.iload(1)};
                // Stage loads are slot 0 alone for uni redirects, and slots 0 and 2 for bi
                // redirects.
                Helpers.VarInsn[] stageRedirectLoads = openParams > 1 ? new Helpers.VarInsn[]{Helpers.VarInsn.aload(0), Helpers.VarInsn.aload(2)} : new Helpers.VarInsn[]{Helpers.VarInsn.aload(0)};

                return new CompletionRedirect(name, method, stageMethod, cnmMethod, cnmFireMethod, cnmSyncMethod, tryFireRedirectLoads, stageRedirectLoads, isAsync);
            }

            /**
             * The two-argument uni defaults isAsync to true; only Exceptionally passes false.
             */
            public static CompletionRedirect uni(String clazz, String lastParam) {
                return uni(clazz, lastParam, true);
            }

            public static CompletionRedirect uni(String clazz, String lastParam, boolean isAsync) {
                return create(1, "Uni" + clazz, lastParam, isAsync);
            }

            public static CompletionRedirect bi(String clazz, String lastParam) {
                return create(2, "Bi" + clazz, lastParam, true);
            }
        }

        /**
         * Describes an async task class named CompletableFuture$ plus clazz. It holds the class's
         * stage method on CompletableFuture, which takes an Executor and the function parameter,
         * and a cnmExecute(Executor, task) descriptor. For AsyncRun that is
         * asyncRunStage(Executor, Runnable) returning CompletableFuture.
         */
        static class AsyncClass {
            final String name;
            final String stage;
            final String cnmExecute;

            /**
             * Static because both async classes receive the same two added fields and the same
             * wrap of run.
             */
            static final String cnmExecutor = "cnmExecutor";
            static final String cnmExecutorType = Executor.type;
            static final String cnmScheduledContext = "cnmScheduledContext";
            static final String cnmScheduledContextType = OBJECT_TYPE;
            static final String run = voidMethod("run");

            public AsyncClass(String clazz, String param) {
                this.name = CompletableFuture.name + "$" + clazz;
                this.stage = Helpers.method(clazz.substring(0, 1).toLowerCase() + clazz.substring(1) + "Stage",
                        objectTypes(Executor.name, param), CompletableFuture.type);
                this.cnmExecute = voidMethod("cnmExecute", Executor.name, name);
            }
        }

        /**
         * toCompletableFuture takes no arguments and returns CompletableFuture; it is handed to
         * replaceMethod on MinimalStage.
         */
        static final class MinimalStage {
            static final String name = "java/util/concurrent/CompletableFuture$MinimalStage";
            static final String type = Helpers.objectType(name);
            static final String toCompletableFuture = Helpers.method("toCompletableFuture", "", CompletableFuture.type);
        }
    }

    /**
     * Registers transformers on builder for CompletableFuture, MinimalStage, Completion,
     * UniCompletion and BiCompletion. It also registers one for each completionDirects class, for
     * UniCompose, for each completionRedirects class and for both async classes. Every Helpers
     * call receives data, and the same builder is returned.
     */
    public static final TransformerAdder<JavaFutureInstrumenter.JavaFutureInstrumenterData> instance = (builder, data) -> {
        // Steps are joined with andThen in the order listed. This chain is extended by the two
        // loops below and by the extra steps in the builder.transform call, and only then is it
        // registered for CompletableFuture.
        AgentBuilder.Transformer transformer = Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PRIVATE_FINAL,
                CompletableFuture.cnmEnabled, CompletableFuture.cnmEnabledType,
                CompletableFuture.cnmInstrumentation, CompletableFuture.cnmInstrumentationType)
                .andThen(Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PUBLIC,
                        CompletableFuture.cnmMetadata, CompletableFuture.cnmMetadataType))
                .andThen(Helpers.insertInitialization(data, CompletableFuture.name, CompletableFuture.cnmInitialize))
                .andThen(Helpers.insertInitialization(data, CompletableFuture.name, CompletableFuture.initWithResultArgs, CompletableFuture.cnmInitializeWithResult))
                .andThen(Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PRIVATE_VOLATILE,
                        CompletableFuture._cnmContext, CompletableFuture._cnmContextType,
                        CompletableFuture._cnmContextDisabled, CompletableFuture._cnmContextDisabledType))
                .andThen(Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PRIVATE_STATIC_FINAL,
                        CompletableFuture.CNM_CONTEXT, CompletableFuture.CNM_CONTEXT_TYPE))
                .andThen(Helpers.insertStaticInitialization(data, CompletableFuture.name, CompletableFuture.cnmStaticInitialize))
                .andThen(Helpers.addMethods(data,
                        CompletableFuture.cnmExceptional,
                        CompletableFuture.cnmCompleting,
                        CompletableFuture.cnmContext,
                        CompletableFuture.cnmCompletingContext,
                        CompletableFuture.cnmDisableContext,
                        CompletableFuture.cnmCallbackAdded,
                        CompletableFuture.cnmCallbackContext,
                        CompletableFuture.cnmCallbackScheduled,
                        CompletableFuture.cnmCallbackScheduledWith,
                        CompletableFuture.cnmCallbackStarted,
                        CompletableFuture.cnmCallbackStartedWith,
                        CompletableFuture.cnmCallbackStartedWithJoin,
                        CompletableFuture.cnmCallbackStartedNow,
                        CompletableFuture.cnmRelayStarted,
                        CompletableFuture.cnmCallbackCompleted,
                        CompletableFuture.cnmCallbackCompletedWith,
                        CompletableFuture.cnmCallbackCompletedNow,
                        CompletableFuture.cnmRelayCompleted,
                        CompletableFuture.cnmRunnableScheduled,
                        CompletableFuture.cnmRunnableStarted,
                        CompletableFuture.cnmRunnableCompleted))
                .andThen(Helpers.wrapMethods(data, CompletableFuture.name, CompletableFuture.completeMethods))
                .andThen(Helpers.wrapMethods(data, CompletableFuture.name, CompletableFuture.tryPushStack))
                .andThen(Helpers.addMethods(data, CompletableFuture.cnmCompletionMethods))
                .andThen(Helpers.redirectCallStatically(CompletableFuture.AsyncSupply.stage, Executor.name, Executor.execute, CompletableFuture.AsyncSupply.name, CompletableFuture.AsyncSupply.cnmExecute))
                .andThen(Helpers.redirectCallStatically(CompletableFuture.AsyncRun.stage, Executor.name, Executor.execute, CompletableFuture.AsyncRun.name, CompletableFuture.AsyncRun.cnmExecute));

        // Only uniApplyNow, uniAcceptNow and uniRunNow pass the emptiness check. For each, the
        // execute call inside it is redirected to UniCompletion.cnmExecuteNow, and the method
        // itself is wrapped.
        for (CompletableFuture.CompletionDirect direct : CompletableFuture.completionDirects) {
            if (!direct.directMethod.isEmpty()) {
                transformer = transformer
                        .andThen(Helpers.redirectCallStatically(direct.directMethod, Executor.name, Executor.execute, CompletableFuture.UniCompletion.name, CompletableFuture.UniCompletion.cnmExecuteNow))
                        .andThen(Helpers.wrapMethods(data, CompletableFuture.name, direct.directMethod));
            }
        }

        // Extends the chain built so far, so every earlier CompletableFuture step comes first.
        // cnmCompleteRelayNow is added here because the UniCompose transform below names it as its
        // replacement.
        AgentBuilder.Transformer futureTransformer = transformer
                .andThen(Helpers.addMethods(data, CompletableFuture.cnmCompleteRelayNow))
                .andThen(Helpers.replaceMethod(data, CompletableFuture.UniCompose.directMethod));

        // For each redirect, the stage method's call to the plain method goes to its Sync
        // descriptor using stageRedirectLoads. Async redirects also have execute inside the stage
        // method sent to cnmExecuteNow.
        for (CompletableFuture.CompletionRedirect redirect : CompletableFuture.completionRedirects) {
            futureTransformer = futureTransformer.andThen(Helpers.redirectCall(data, CompletableFuture.name, redirect.stageMethod, CompletableFuture.name, redirect.method, redirect.stageRedirectLoads, redirect.cnmSyncMethod));
            if (redirect.isAsync) {
                futureTransformer = futureTransformer.andThen(Helpers.redirectCallStatically(redirect.stageMethod, Executor.name, Executor.execute, CompletableFuture.UniCompletion.name, CompletableFuture.UniCompletion.cnmExecuteNow));
            }
        }

        // Final CompletableFuture steps: completeAsync gets the same execute redirect as
        // AsyncSupply's stage method, and uniCopyStage and uniAsMinimalStage are replaced.
        builder.transform(CompletableFuture.name, futureTransformer
                .andThen(Helpers.redirectCallStatically(CompletableFuture.completeAsync, Executor.name, Executor.execute, CompletableFuture.AsyncSupply.name, CompletableFuture.AsyncSupply.cnmExecute))
                .andThen(Helpers.replaceMethod(data, CompletableFuture.uniCopyStage))
                .andThen(Helpers.replaceMethod(data, CompletableFuture.uniAsMinimalStage))
        );

        builder.transform(CompletableFuture.MinimalStage.name,
                Helpers.replaceMethod(data, CompletableFuture.MinimalStage.toCompletableFuture));

        // Three fields on the Completion base class, requested with Access.VOLATILE.
        builder.transform(CompletableFuture.Completion.name,
                Helpers.addFields(data, CompletableFuture.Completion.name, Helpers.Access.VOLATILE,
                        CompletableFuture.Completion.cnmExecutor, CompletableFuture.Completion.cnmExecutorType,
                        CompletableFuture.Completion.cnmCallbackContext, CompletableFuture.Completion.cnmCallbackContextType,
                        CompletableFuture.Completion.cnmScheduledContext, CompletableFuture.Completion.cnmScheduledContextType));

        // Both execute variants are added to UniCompletion, and execute inside claim is redirected
        // to cnmExecute.
        builder.transform(CompletableFuture.UniCompletion.name,
                Helpers.addMethods(data, CompletableFuture.UniCompletion.cnmExecuteNow, CompletableFuture.UniCompletion.cnmExecute)
                        .andThen(Helpers.redirectCallStatically(CompletableFuture.UniCompletion.claim, Executor.name, Executor.execute, CompletableFuture.UniCompletion.name, CompletableFuture.UniCompletion.cnmExecute))
        );

        // BiCompletion gets a final boolean field and a volatile Object field, an initialization
        // hook on the four-argument constructor described by initArgs, and the cnmOrSwitch method.
        builder.transform(CompletableFuture.BiCompletion.name,
                Helpers.addFields(data, CompletableFuture.BiCompletion.name, Helpers.Access.FINAL,
                                CompletableFuture.BiCompletion.cnmJoining, CompletableFuture.BiCompletion.cnmJoiningType)
                        .andThen(Helpers.addFields(data, CompletableFuture.BiCompletion.name, Helpers.Access.VOLATILE,
                                CompletableFuture.BiCompletion.cnmSecondCallbackContext, CompletableFuture.BiCompletion.cnmSecondCallbackContextType))
                        .andThen(Helpers.insertInitialization(data, CompletableFuture.BiCompletion.name, CompletableFuture.BiCompletion.initArgs, CompletableFuture.BiCompletion.cnmInitialize))
                        .andThen(Helpers.addMethods(data, CompletableFuture.BiCompletion.cnmOrSwitch))
        );

        // Unlike the first loop, this one covers every completionDirects class, including those
        // with an empty directMethod such as Relay and AnyOf, so each has its tryFire wrapped.
        for (CompletableFuture.CompletionDirect direct : CompletableFuture.completionDirects) {
            builder.transform(direct.name,
                    Helpers.wrapMethods(data, direct.name, CompletableFuture.Completion.tryFire));
        }

        // UniCompose's tryFire first has its completeRelay call redirected to cnmCompleteRelayNow
        // using the slot 8 load, and is then wrapped as a whole.
        builder.transform(CompletableFuture.UniCompose.name,
                Helpers.redirectCall(data, CompletableFuture.UniCompose.name, CompletableFuture.Completion.tryFire,
                                CompletableFuture.name, CompletableFuture.completeRelay, CompletableFuture.uniComposeFutureLoads, CompletableFuture.cnmCompleteRelayNow)
                        .andThen(Helpers.wrapMethods(data, CompletableFuture.UniCompose.name, CompletableFuture.Completion.tryFire)));

        // Each concrete redirect class gets the redirect in its own tryFire.
        for (CompletableFuture.CompletionRedirect redirect : CompletableFuture.completionRedirects) {
            // Uses tryFireRedirectLoads, the receiver and the int argument, and sends the plain
            // method call to the Fire descriptor.
            builder.transform(redirect.name,
                    Helpers.redirectCall(data, redirect.name, CompletableFuture.Completion.tryFire,
                            CompletableFuture.name, redirect.method, redirect.tryFireRedirectLoads, redirect.cnmFireMethod));
        }

        // The run method is wrapped so the task's start and completion are recorded.
        for (CompletableFuture.AsyncClass asyncClass : CompletableFuture.asyncClasses) {
            // The fields and cnmExecute are added before run is wrapped; cnmExecute is the target
            // of the execute redirects registered on the stage methods and on completeAsync.
            builder.transform(asyncClass.name,
                    Helpers.addFields(data, asyncClass.name, Helpers.Access.DEFAULT,
                            CompletableFuture.AsyncClass.cnmExecutor, CompletableFuture.AsyncClass.cnmExecutorType,
                            CompletableFuture.AsyncClass.cnmScheduledContext, CompletableFuture.AsyncClass.cnmScheduledContextType)
                            .andThen(Helpers.addMethods(data, asyncClass.cnmExecute))
                            .andThen(Helpers.wrapMethods(data, asyncClass.name, CompletableFuture.AsyncClass.run)));
        }

        // The builder passed in is returned once every transform has been registered.
        return builder;
    };
}
