/*
 * Registers bytecode transformations that add tracking fields, hooks and methods to
 * CompletableFuture and to its inner completion and async task classes. Nested holder classes
 * precompute JVM internal names and name-plus-descriptor strings through voidMethod,
 * booleanMethod, objectMethod and Helpers, and the instance lambda passes them to the builder. For
 * CompletableFuture, one chained transform adds fields, constructor and static-initializer hooks
 * and cnm methods. The same chain wraps the completion setters, swaps the completion entry methods
 * while keeping the originals, and reroutes Executor.execute calls in the async stage methods to
 * static cnmExecute methods. Separate transforms then extend UniCompletion and BiCompletion,
 * redirect each completion class's tryFire call to its cnm counterpart, and wrap run on the async
 * task classes.
 */
package cinnamon.agent.java.future;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only static data and one static transformer, so it is never instantiated; every string
 * must name a member that exists in the transformed classes, or the matching transform step has
 * nothing to act on.
 */
public class Java8CompletableFutureInstrumenter {
    /**
     * Internal (slash-separated) names of java.lang types, used as argument types when building
     * descriptors below.
     */
    static class jl {
        static final String Object = "java/lang/Object";
        static final String Runnable = "java/lang/Runnable";
        static final String Throwable = "java/lang/Throwable";
    }

    /**
     * Internal names of the java.util.function interfaces that completion and async classes take
     * as their callback argument types.
     */
    static class juf {
        static final String BiConsumer = "java/util/function/BiConsumer";
        static final String BiFunction = "java/util/function/BiFunction";
        static final String Consumer = "java/util/function/Consumer";
        static final String Function = "java/util/function/Function";
        static final String Supplier = "java/util/function/Supplier";
    }

    /**
     * The execute(Runnable) descriptor is the call site that the async stage methods and
     * UniCompletion.claim have redirected to static cnmExecute methods.
     */
    static class Executor {
        static final String name = "java/util/concurrent/Executor";
        static final String type = Helpers.objectType(name);
        static final String execute = voidMethod("execute", jl.Runnable);
    }

    static class JavaFutureInstrumentation {
        static final String name = "cinnamon/instrument/java/future/JavaFutureInstrumentation";
        static final String type = Helpers.objectType(name);
    }

    /**
     * Names and descriptors for everything added to or matched in CompletableFuture; the
     * cnm-prefixed members are added by instance, while the rest name existing methods to be
     * wrapped, replaced or redirected.
     */
    static class CompletableFuture {
        static final String name = "java/util/concurrent/CompletableFuture";
        static final String type = Helpers.objectType(name);

        static final String cnmEnabled = "cnmEnabled";
        static final String cnmEnabledType = Helpers.BOOLEAN_TYPE;

        static final String cnmInstrumentation = "cnmInstrumentation";
        static final String cnmInstrumentationType = JavaFutureInstrumentation.type;

        static final String cnmMetadata = "cnmMetadata";
        static final String cnmMetadataType = Helpers.OBJECT_TYPE;

        /**
         * Paired with cnmInitializeWithResult below: the no-argument hook and the hook keyed by
         * initWithResultArgs are inserted separately, so each constructor shape gets its own
         * initialization call.
         */
        static final String cnmInitialize = voidMethod("cnmInitialize");

        static final String cnmInitializeWithResult = voidMethod("cnmInitializeWithResult");
        static final String initWithResultArgs = Helpers.OBJECT_TYPE;

        static final String _cnmContext = "_cnmContext";
        static final String _cnmContextType = Helpers.OBJECT_TYPE;

        static final String _cnmContextDisabled = "_cnmContextDisabled";
        static final String _cnmContextDisabledType = Helpers.BOOLEAN_TYPE;

        /**
         * A static long field that is filled by the cnmStaticInitialize hook inserted into the
         * class initializer, not by the per-instance constructor hooks.
         */
        static final String CNM_CONTEXT = "CNM_CONTEXT";
        static final String CNM_CONTEXT_TYPE = Helpers.LONG_TYPE;

        static final String cnmStaticInitialize = voidMethod("cnmStaticInitialize");

        static final String cnmExceptional = booleanMethod("cnmExceptional", jl.Object);

        static final String cnmCompleting = booleanMethod("cnmCompleting");

        static final String cnmContext = objectMethod("cnmContext");

        /**
         * Takes another CompletableFuture as its argument, unlike cnmContext, which takes none;
         * cnmDisableContext returns the CompletableFuture type instead of Object.
         */
        static final String cnmCompletingContext = objectMethod("cnmCompletingContext", name);
        static final String cnmDisableContext = Helpers.method("cnmDisableContext", "", type);

        static final String cnmCallbackAdded = objectMethod("cnmCallbackAdded", UniCompletion.name);

        static final String cnmCallbackContext = objectMethod("cnmCallbackContext", UniCompletion.name);

        static final String cnmCallbackScheduled = objectMethod("cnmCallbackScheduled", UniCompletion.name);
        /**
         * Same name as cnmCallbackScheduled but with an extra CompletableFuture parameter, so both
         * overloads are added side by side and told apart only by descriptor.
         */
        static final String cnmCallbackScheduledJoin = objectMethod("cnmCallbackScheduled", UniCompletion.name, name);

        /**
         * Descriptors are concatenated by hand here because the int and boolean parameters can't
         * go through objectMethod, which builds object types only; the Join form appends a
         * CompletableFuture parameter.
         */
        static final String cnmCallbackStarted = Helpers.method("cnmCallbackStarted", UniCompletion.type + Helpers.INT_TYPE + Helpers.BOOLEAN_TYPE, Helpers.OBJECT_TYPE);
        static final String cnmCallbackStartedJoin = Helpers.method("cnmCallbackStarted", UniCompletion.type + Helpers.INT_TYPE + Helpers.BOOLEAN_TYPE + type, Helpers.OBJECT_TYPE);

        /**
         * Takes the same UniCompletion, int and boolean as cnmCallbackStarted plus an Object, and
         * returns void.
         */
        static final String cnmCallbackCompleted = Helpers.method("cnmCallbackCompleted", UniCompletion.type + Helpers.INT_TYPE + Helpers.BOOLEAN_TYPE + Helpers.OBJECT_TYPE, Helpers.VOID_TYPE);

        /**
         * Started and completed variants add an Object parameter after the Executor, so the
         * scheduled, started and completed descriptors differ in arity.
         */
        static final String cnmRunnableScheduled = objectMethod("cnmRunnableScheduled", Executor.name);
        static final String cnmRunnableStarted = objectMethod("cnmRunnableStarted", Executor.name, Helpers.OBJECT_CLASS);
        static final String cnmRunnableCompleted = voidMethod("cnmRunnableCompleted", Executor.name, Helpers.OBJECT_CLASS);

        /**
         * Existing completion setters that instance wraps; the two completeThrowable entries are
         * distinct overloads, one with an extra Object parameter, and both are wrapped.
         */
        static final String[] completeMethods = {
                booleanMethod("internalComplete", jl.Object),
                booleanMethod("completeNull"),
                booleanMethod("completeValue", jl.Object),
                booleanMethod("completeThrowable", jl.Throwable),
                booleanMethod("completeThrowable", jl.Throwable, jl.Object),
                booleanMethod("completeRelay", jl.Object)
        };

        /**
         * Each entry yields the class name, its existing entry method and a cnm redirect method;
         * the function type passed in becomes an extra parameter of both, while entries without
         * one, such as the Relay kinds, take only the source futures.
         */
        static final List<CompletionClass> completionClasses = Arrays.asList(
                CompletionClass.uni("Apply", juf.Function),
                CompletionClass.uni("Accept", juf.Consumer),
                CompletionClass.uni("Run", jl.Runnable),
                CompletionClass.uni("WhenComplete", juf.BiConsumer),
                CompletionClass.uni("Handle", juf.BiFunction),
                CompletionClass.uni("Exceptionally", juf.Function),
                CompletionClass.uni("Relay"),
                CompletionClass.uni("Compose", juf.Function),
                CompletionClass.bi("Apply", juf.BiFunction),
                CompletionClass.bi("Accept", juf.BiConsumer),
                CompletionClass.bi("Run", jl.Runnable),
                CompletionClass.bi("Relay"),
                CompletionClass.or("Apply", juf.Function),
                CompletionClass.or("Accept", juf.Consumer),
                CompletionClass.or("Run", jl.Runnable),
                CompletionClass.or("Relay")
        );

        /**
         * One entry method per completion class, in list order, all handed to
         * replaceMethodAndKeepOriginal.
         */
        static final String[] completionMethods = completionClasses.stream().map(cc -> cc.method).toArray(i -> new String[i]);
        /**
         * Entries with an empty redirect method are excluded here and are also skipped by the same
         * check in the redirect loop of instance. This keeps the added methods and the redirected
         * calls in step.
         */
        static final String[] completionRedirectMethods = completionClasses.stream().filter(cc -> !cc.redirectMethod.isEmpty()).map(cc -> cc.redirectMethod).toArray(i -> new String[i]);

        /**
         * Replaced outright with replaceMethod, so unlike the completion entry methods no original
         * copy is kept.
         */
        static final String uniComposeStage = Helpers.method("uniComposeStage", Helpers.objectTypes(Executor.name, juf.Function), type);

        /**
         * The two async task classes; their stage methods are where Executor.execute calls get
         * rerouted, and their run methods get wrapped.
         */
        static final AsyncClass AsyncSupply = new AsyncClass("AsyncSupply", juf.Supplier);

        static final AsyncClass AsyncRun = new AsyncClass("AsyncRun", jl.Runnable);

        static final List<AsyncClass> asyncClasses = Arrays.asList(CompletableFuture.AsyncSupply, CompletableFuture.AsyncRun);

        static class Completion {
            static final String name = "java/util/concurrent/CompletableFuture$Completion";
            /**
             * tryFire takes the int mode and returns a CompletableFuture; this descriptor is the
             * method in each completion class whose body has its entry-method call redirected.
             */
            static final String tryFire = Helpers.method("tryFire", Helpers.INT_TYPE, CompletableFuture.type);
        }

        /**
         * Fields added here are set by cnmInitialize, which is inserted into the constructor
         * matching initArgs (an Executor and two CompletableFutures).
         */
        static class UniCompletion {
            static final String name = "java/util/concurrent/CompletableFuture$UniCompletion";
            static final String type = Helpers.objectType(name);

            static final String cnmExecutor = "cnmExecutor";
            static final String cnmExecutorType = Executor.type;

            static final String cnmCallbackContext = "cnmCallbackContext";
            static final String cnmCallbackContextType = Helpers.OBJECT_TYPE;

            static final String cnmScheduledContext = "cnmScheduledContext";
            static final String cnmScheduledContextType = Helpers.OBJECT_TYPE;

            static final String initArgs = Helpers.objectTypes(Executor.name, CompletableFuture.name, CompletableFuture.name);
            static final String cnmInitialize = voidMethod("cnmInitialize");

            /**
             * Static-call target for the execute call inside claim: the first parameter takes the
             * Executor receiver and the second the UniCompletion passed as the task.
             */
            static final String cnmExecute = voidMethod("cnmExecute", Executor.name, UniCompletion.name);

            static final String claim = booleanMethod("claim");
        }

        /**
         * Adds or-completion flags and a second callback context; initArgs carries one more
         * CompletableFuture than UniCompletion's, matching a two-source constructor.
         */
        static class BiCompletion {
            static final String name = "java/util/concurrent/CompletableFuture$BiCompletion";
            static final String type = Helpers.objectType(name);

            static final String cnmOrCompletion = "cnmOrCompletion";
            static final String cnmOrCompletionType = Helpers.BOOLEAN_TYPE;

            static final String cnmSecondCallbackContext = "cnmSecondCallbackContext";
            static final String cnmSecondCallbackContextType = Helpers.OBJECT_TYPE;

            static final String cnmOrSecond = "cnmOrSecond";
            static final String cnmOrSecondType = Helpers.BOOLEAN_TYPE;

            static final String initArgs = Helpers.objectTypes(Executor.name, CompletableFuture.name, CompletableFuture.name, CompletableFuture.name);

            static final String cnmInitialize = voidMethod("cnmInitialize");
        }

        /**
         * Describes one completion inner class: its internal name, the CompletableFuture entry
         * method its tryFire calls, the cnm method that call is redirected to, and the
         * local-variable loads appended to the redirected call.
         */
        static class CompletionClass {
            final String name;
            final String method;
            final String redirectMethod;
            final Helpers.VarInsn[] redirectArgLoads;

            public CompletionClass(String name, String method, String redirectMethod, Helpers.VarInsn[] redirectArgLoads) {
                this.name = name;
                this.method = method;
                this.redirectMethod = redirectMethod;
                this.redirectArgLoads = redirectArgLoads;
            }

            /**
             * argCount is the number of source futures (1 for Uni, 2 for Bi and Or); a null
             * redirectOwner means the entry method takes no callback or self argument.
             */
            public static CompletionClass create(int argCount, String kind, String redirectOwner) {
                final String className = "java/util/concurrent/CompletableFuture$" + kind;

                // Create arguments for the completion class entry method
                String[] argTypes = new String[argCount + (redirectOwner != null ? 2 : 0 )];
                // For example, uni("Apply", Function) gives argTypes of CompletableFuture,
                // Function and CompletableFuture$UniApply, while uni("Relay") gives only
                // CompletableFuture.
                for (int idx = 0; idx < argCount; idx++) argTypes[idx] = CompletableFuture.name;
                if (redirectOwner != null) {
                    argTypes[argCount] = redirectOwner;
                    argTypes[argCount + 1] = className;
                }

                // The entry method name is the kind with its first letter lowercased, so
                // "UniApply" becomes uniApply and "OrRelay" becomes orRelay. It must match an
                // existing CompletableFuture method, because instance redirects tryFire's call to
                // it by this name and descriptor.
                final String method = booleanMethod(kind.substring(0, 1).toLowerCase() + kind.substring(1), argTypes);

                // The redirect descriptor is the entry method's arguments plus the completion
                // class and an int; for UniApply that is (CompletableFuture, Function, UniApply,
                // UniApply, int) returning boolean as cnmUniApply.
                final String redirectDesc = Helpers.objectTypes(argTypes) + Helpers.objectType(className) + Helpers.INT_TYPE;
                final String redirectMethod = Helpers.method("cnm" + kind, redirectDesc, Helpers.BOOLEAN_TYPE);

                // Inside tryFire(int), slot 0 holds the completion itself and slot 1 the int mode,
                // so loading them supplies the two trailing parameters that redirectDesc adds
                // after the original arguments.
                final Helpers.VarInsn[] argLoads = new Helpers.VarInsn[] {
                        Helpers.VarInsn.aload(0),
                        Helpers.VarInsn.iload(1)
                };

                return new CompletionClass(className, method, redirectMethod, argLoads);
            }

            /**
             * The suffix is prefixed with Uni to form both the inner class name and, lowercased,
             * the entry method name; bi and or below do the same with two source futures.
             */
            public static CompletionClass uni(String suffix, String redirectOwner) {
                return create(1, "Uni" + suffix, redirectOwner);
            }

            public static CompletionClass uni(String suffix) { return uni(suffix, null); }

            public static CompletionClass bi(String suffix, String redirectOwner) {
                return create(2, "Bi" + suffix, redirectOwner);
            }

            public static CompletionClass bi(String suffix) { return bi(suffix, null); }

            public static CompletionClass or(String suffix, String redirectOwner) {
                return create(2, "Or" + suffix, redirectOwner);
            }

            public static CompletionClass or(String suffix) { return or(suffix, null); }
        }

        /**
         * Static members are shared by both async classes; name, stage and cnmExecute are per
         * instance because they depend on the class's simple name.
         */
        static class AsyncClass {
            static final String cnmExecutor = "cnmExecutor";
            static final String cnmExecutorType = Executor.type;

            static final String cnmScheduledContext = "cnmScheduledContext";
            static final String cnmScheduledContextType = Helpers.OBJECT_TYPE;

            static final String run = voidMethod("run");

            final String name;
            final String stage;
            final String cnmExecute;

            public AsyncClass(String simpleName, String stageArgType) {
                name = "java/util/concurrent/CompletableFuture$" + simpleName;

                // Derives the stage method from the simple name, so AsyncSupply gives
                // asyncSupplyStage(Executor, Supplier) returning CompletableFuture, the method
                // whose execute call is redirected.
                stage = Helpers.method(simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1) + "Stage", Helpers.objectTypes(Executor.name, stageArgType), CompletableFuture.type);
                // Mirrors Executor.execute as a static call: Executor receiver first, then this
                // async task, so AsyncRun gets cnmExecute(Executor, AsyncRun).
                cnmExecute = voidMethod("cnmExecute", Executor.name, name);
            }
        }
    }

    /**
     * The three helpers differ only in return type; each argument is an internal class name turned
     * into an object type, so primitive parameters have to be built with Helpers.method directly.
     */
    static String voidMethod(String name, String... argTypes) {
        return Helpers.method(name, Helpers.objectTypes(argTypes), Helpers.VOID_TYPE);
    }

    static String booleanMethod(String name, String... argTypes) {
        return Helpers.method(name, Helpers.objectTypes(argTypes), Helpers.BOOLEAN_TYPE);
    }

    static String objectMethod(String name, String... argTypes) {
        return Helpers.method(name, Helpers.objectTypes(argTypes), Helpers.OBJECT_TYPE);
    }

    /**
     * Each andThen appends a step to one transformation per class, so steps run in the written
     * order; fields are added before the hooks and methods that use them, and completion methods
     * are replaced before their cnm redirect targets are added.
     */
    public static final TransformerAdder<JavaFutureInstrumenter.JavaFutureInstrumenterData> instance = (builder, data) -> {
        // The static CNM_CONTEXT field is paired with a static initializer insertion rather than
        // constructor initialization.
        builder.transform(CompletableFuture.name,
                    Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PRIVATE_FINAL, CompletableFuture.cnmEnabled, CompletableFuture.cnmEnabledType, CompletableFuture.cnmInstrumentation, CompletableFuture.cnmInstrumentationType)
                            .andThen(Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PUBLIC, CompletableFuture.cnmMetadata, CompletableFuture.cnmMetadataType))
                            .andThen(Helpers.insertInitialization(data, CompletableFuture.name, CompletableFuture.cnmInitialize))
                            .andThen(Helpers.insertInitialization(data, CompletableFuture.name, CompletableFuture.initWithResultArgs, CompletableFuture.cnmInitializeWithResult))

                            .andThen(Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PRIVATE_VOLATILE, CompletableFuture._cnmContext, CompletableFuture._cnmContextType, CompletableFuture._cnmContextDisabled, CompletableFuture._cnmContextDisabledType))
                            .andThen(Helpers.addFields(data, CompletableFuture.name, Helpers.Access.PRIVATE_STATIC_FINAL, CompletableFuture.CNM_CONTEXT, CompletableFuture.CNM_CONTEXT_TYPE))
                            .andThen(Helpers.insertStaticInitialization(data, CompletableFuture.name, CompletableFuture.cnmStaticInitialize))
                            .andThen(Helpers.addMethods(data, CompletableFuture.cnmExceptional, CompletableFuture.cnmCompleting,
                                    CompletableFuture.cnmContext,
                                    CompletableFuture.cnmCompletingContext, CompletableFuture.cnmDisableContext,
                                    CompletableFuture.cnmCallbackAdded,
                                    CompletableFuture.cnmCallbackContext, CompletableFuture.cnmCallbackScheduled,
                                    CompletableFuture.cnmCallbackScheduledJoin,
                                    CompletableFuture.cnmCallbackStarted,
                                    CompletableFuture.cnmCallbackStartedJoin,
                                    CompletableFuture.cnmCallbackCompleted,
                                    CompletableFuture.cnmRunnableScheduled,
                                    CompletableFuture.cnmRunnableStarted,
                                    CompletableFuture.cnmRunnableCompleted
                            ))
                            .andThen(Helpers.wrapMethods(data, CompletableFuture.name, CompletableFuture.completeMethods))

                            .andThen(Helpers.replaceMethodAndKeepOriginal(data, CompletableFuture.completionMethods))
                            .andThen(Helpers.addMethods(data, CompletableFuture.completionRedirectMethods))

                            .andThen(Helpers.replaceMethod(data, CompletableFuture.uniComposeStage))
                            .andThen(Helpers.redirectCallStatically(CompletableFuture.AsyncSupply.stage, Executor.name, Executor.execute, CompletableFuture.AsyncSupply.name, CompletableFuture.AsyncSupply.cnmExecute))
                            .andThen(Helpers.redirectCallStatically(CompletableFuture.AsyncRun.stage, Executor.name, Executor.execute, CompletableFuture.AsyncRun.name, CompletableFuture.AsyncRun.cnmExecute))
            );
        // The final fields are written by the constructor hook, while cnmScheduledContext stays
        // mutable.
        builder.transform(CompletableFuture.UniCompletion.name,
                    Helpers.addFields(data, CompletableFuture.UniCompletion.name, Helpers.Access.FINAL, CompletableFuture.UniCompletion.cnmExecutor, CompletableFuture.UniCompletion.cnmExecutorType, CompletableFuture.UniCompletion.cnmCallbackContext, CompletableFuture.UniCompletion.cnmCallbackContextType)
                            .andThen(Helpers.addFields(data, CompletableFuture.UniCompletion.name, Helpers.Access.VOLATILE, CompletableFuture.UniCompletion.cnmScheduledContext, CompletableFuture.UniCompletion.cnmScheduledContextType))
                            .andThen(Helpers.insertInitialization(data, CompletableFuture.UniCompletion.name, CompletableFuture.UniCompletion.initArgs, CompletableFuture.UniCompletion.cnmInitialize))
                            .andThen(Helpers.addMethods(data, CompletableFuture.UniCompletion.cnmExecute))
                            .andThen(Helpers.redirectCallStatically(CompletableFuture.UniCompletion.claim, Executor.name, Executor.execute, CompletableFuture.UniCompletion.name, CompletableFuture.UniCompletion.cnmExecute))
            );
        // Runs as a separate transform on the BiCompletion class, adding final and volatile fields
        // and a constructor hook keyed by BiCompletion.initArgs.
        builder.transform(CompletableFuture.BiCompletion.name,
                    Helpers.addFields(data, CompletableFuture.BiCompletion.name, Helpers.Access.FINAL, CompletableFuture.BiCompletion.cnmOrCompletion, CompletableFuture.BiCompletion.cnmOrCompletionType, CompletableFuture.BiCompletion.cnmSecondCallbackContext, CompletableFuture.BiCompletion.cnmSecondCallbackContextType)
                            .andThen(Helpers.addFields(data, CompletableFuture.BiCompletion.name, Helpers.Access.VOLATILE, CompletableFuture.BiCompletion.cnmOrSecond, CompletableFuture.BiCompletion.cnmOrSecondType))
                            .andThen(Helpers.insertInitialization(data, CompletableFuture.BiCompletion.name, CompletableFuture.BiCompletion.initArgs, CompletableFuture.BiCompletion.cnmInitialize))
            );

        // Each completion class gets its own transform in which the call from tryFire to its entry
        // method is replaced by a call to the cnm redirect method, with this and the mode appended
        // as extra arguments.
        for (CompletableFuture.CompletionClass cc : CompletableFuture.completionClasses) {
            if (!cc.redirectMethod.isEmpty())
                builder.transform(cc.name, Helpers.redirectCall(data, cc.name, CompletableFuture.Completion.tryFire,
                        CompletableFuture.name, cc.method, cc.redirectArgLoads, cc.redirectMethod));
        }

        // Each async class gets package-level fields for the executor and scheduled context, a
        // static cnmExecute matching the redirected execute call, and a wrapped run method.
        for (CompletableFuture.AsyncClass ac : CompletableFuture.asyncClasses) {
            // The run method is wrapped so that work executed on the executor thread is bracketed.
            builder.transform(ac.name,
                    Helpers.addFields(data, ac.name, Helpers.Access.DEFAULT, CompletableFuture.AsyncClass.cnmExecutor, CompletableFuture.AsyncClass.cnmExecutorType, CompletableFuture.AsyncClass.cnmScheduledContext, CompletableFuture.AsyncClass.cnmScheduledContextType)
                            .andThen(Helpers.addMethods(data, ac.cnmExecute))
                            .andThen(Helpers.wrapMethods(data, ac.name, CompletableFuture.AsyncClass.run))
            );

        }

        // All transformations are registered on the builder passed in, which is returned so
        // further adders can keep chaining on it.
        return builder;
    };
}
