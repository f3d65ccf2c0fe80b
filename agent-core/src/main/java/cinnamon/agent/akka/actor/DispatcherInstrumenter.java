/*
 * Registers bytecode transforms on Akka's dispatcher classes so that InstrumentedMessageDispatcher
 * is called at dispatcher construction, inhabitant changes and shutdown. The
 * DefaultDispatcherPrerequisites class and its companion are replaced, and an extension class is
 * added beside the class. CallingThreadDispatcher gets its own start hook. The lazy executor
 * delegate has its executor computation replaced and execute swapped while the original is kept.
 * All targets are JVM internal names with slashes, and methods are named as name plus descriptor.
 * The single entry point is the instance lambda, which returns the builder with every transform
 * attached.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.scala.Class;
import cinnamon.agent.core.util.CallChangingTransformer;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassReplacingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class DispatcherInstrumenter {

    /**
     * Class names are JVM internal names, because the transformer builder matches classes by these
     * names rather than by Java dotted names.
     */
    private static final String DD_PREREQUISITES = "akka/dispatch/DefaultDispatcherPrerequisites";
    private static final String DD_PREREQUISITES_OBJECT = "akka/dispatch/DefaultDispatcherPrerequisites$";
    private static final String DDE_PREREQUISITES = "akka/dispatch/DefaultDispatcherPrerequisitesExtension";
    private static final String DISPATCHER = "akka/dispatch/Dispatcher";
    private static final String MESSAGE_DISPATCHER = "akka/dispatch/MessageDispatcher";
    private static final String LAZY_EXECUTOR_SERVICE_DELEGATE = "akka/dispatch/Dispatcher$LazyExecutorServiceDelegate";
    private static final String CALLING_THREAD_DISPATCHER = "akka/testkit/CallingThreadDispatcher";
    private static final String INSTRUMENTED_MESSAGE_DISPATCHER = "akka/dispatch/InstrumentedMessageDispatcher";

    /**
     * Parameter list only, with no parentheses or return type, of the Dispatcher constructor.
     * Helpers.insertInitialization uses it to pick which constructor receives the
     * cnmDispatcherCreated call.
     */
    private static final String INIT_PARAMS_DISPATCHER = "Lakka/dispatch/MessageDispatcherConfigurator;Ljava/lang/String;ILscala/concurrent/duration/Duration;Lakka/dispatch/ExecutorServiceFactoryProvider;Lscala/concurrent/duration/FiniteDuration;";

    /**
     * Hook method on INSTRUMENTED_MESSAGE_DISPATCHER that is inserted into the Dispatcher
     * constructor chosen by INIT_PARAMS_DISPATCHER.
     */
    private static final String METHOD_CNM_DISPATCHER_CREATED = "cnmDispatcherCreated()V";
    /**
     * Scala's generated lazy-val body for the delegate's executor. It is used both as the method
     * to replace and as the source method of the replacement.
     */
    private static final String METHOD_EXECUTOR$LZYCOMPUTE = "executor$lzycompute()Ljava/util/concurrent/ExecutorService;";
    /**
     * Runnable submission on the lazy delegate. It is replaced through
     * Helpers.replaceMethodAndKeepOriginal so that the original body stays reachable.
     */
    private static final String METHOD_EXECUTE = "execute(Ljava/lang/Runnable;)V";
    private static final String METHOD_OUTER = "akka$dispatch$Dispatcher$LazyExecutorServiceDelegate$$$outer()Lakka/dispatch/Dispatcher;";
    private static final String METHOD_CNMSYSTEM = "_cnmSystem()Lakka/actor/ActorSystemImpl;";

    /**
     * Returns the same anonymous inner class name whatever data holds, so the shutdown-task
     * rewrite always targets MessageDispatcher$$anon$3. Any version-dependent choice would have to
     * be made here, since data is already passed in.
     */
    private static String getScheduledShutdownActionClassName(final AkkaInstrumenterData data) {
        return "akka/dispatch/MessageDispatcher$$anon$3";
    }

    /**
     * Adds the transforms as one fluent chain on builder and returns the chain's result. Each
     * transform call pairs a target class name with a transformer, and transformers for the same
     * class are combined with andThen.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> {
                // Built per Scala version so that getClassName and getPublicToPrivateMethod give
                // the MessageDispatcher names matching the Akka build in use. The wrapped
                // addInhabitants is looked up with a long argument and a long result.
                final Class messageDispatcher = new Class(data.getScalaVersion(), MESSAGE_DISPATCHER);
                // The MessageDispatcher transform first adds the three fields _cnmInstrIdentity,
                // _cnmInstrMetadata and _cnmSystem, their getters, setters and aroundShutdown,
                // taken from INSTRUMENTED_MESSAGE_DISPATCHER. It then inserts initializeSystem
                // before the constructor returns, so the fields exist before code that sets them
                // runs. After that it wraps addInhabitants with aroundAddInhabitants. Last, inside
                // scheduleShutdownAction, it redirects calls to shutdown to aroundShutdown. The
                // anonymous shutdown task's run gets the same redirection for calls on
                // MESSAGE_DISPATCHER.
                return builder
                        .transform(DD_PREREQUISITES,
                                new ClassReplacingTransformer(data, DD_PREREQUISITES)
                                        .andThen(new ClassAddingTransformer(data, DDE_PREREQUISITES))
                        )
                        .transform(DD_PREREQUISITES_OBJECT,
                                new ClassReplacingTransformer(data, DD_PREREQUISITES_OBJECT)
                        )
                        .transform(messageDispatcher.getClassName(),
                                new ItemAddingTransformer(
                                        data,
                                        NameAndAccess.convert(
                                                "_cnmInstrIdentity",
                                                "_cnmInstrMetadata",
                                                "_cnmSystem"
                                        ),
                                        NameAndAccess.convert(
                                                "_cnmInstrIdentity()Ljava/lang/Object;",
                                                "_cnmInstrIdentity_$eq(Ljava/lang/Object;)V",
                                                "_cnmInstrMetadata()Ljava/lang/Object;",
                                                "_cnmInstrMetadata_$eq(Ljava/lang/Object;)V",
                                                "_cnmSystem()Lakka/actor/ActorSystemImpl;",
                                                "_cnmSystem_$eq(Lakka/actor/ActorSystemImpl;)V",
                                                "aroundShutdown()V"
                                        ),
                                        INSTRUMENTED_MESSAGE_DISPATCHER
                                )
                                        .andThen(
                                                new CodeInsertingTransformer(
                                                        data,
                                                        "<init>(Lakka/dispatch/MessageDispatcherConfigurator;)V",
                                                        new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                                        INSTRUMENTED_MESSAGE_DISPATCHER,
                                                        "initializeSystem()V")
                                        )
                                        .andThen(
                                                new MethodWrappingTransformer(data, INSTRUMENTED_MESSAGE_DISPATCHER).wrap(
                                                        messageDispatcher.getPublicToPrivateMethod("addInhabitants", "J", "J"),
                                                        "aroundAddInhabitants(J)J")
                                        )
                                        .andThen(
                                                // This is the method we have called inside Shutdown task that will be executed at shutdownTimeout schedule
                                                new CallChangingTransformer(
                                                        "akka$dispatch$MessageDispatcher$$scheduleShutdownAction()V",
                                                        "shutdown()V",
                                                        "aroundShutdown()V"
                                                )
                                        )
                        )
                        .transform(DISPATCHER,
                                Helpers.insertInitialization(
                                        data,
                                        INSTRUMENTED_MESSAGE_DISPATCHER,
                                        INIT_PARAMS_DISPATCHER,
                                        METHOD_CNM_DISPATCHER_CREATED)
                        )
                        .transform(getScheduledShutdownActionClassName(data),
                                // This is the method we have called inside Shutdown task that will be executed at shutdownTimeout schedule
                                new CallChangingTransformer("run()V", MESSAGE_DISPATCHER, "shutdown()V",
                                        "aroundShutdown()V")
                        )
                        .transform(CALLING_THREAD_DISPATCHER,
                                new CodeInsertingTransformer(
                                        data,
                                        "<init>(Lakka/dispatch/MessageDispatcherConfigurator;)V",
                                        new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                        INSTRUMENTED_MESSAGE_DISPATCHER,
                                        "callDispatcherStarted()V")
                        )
                        // Replace the lazy executor initialization and wrap execute, keeping the original
                        .transform(LAZY_EXECUTOR_SERVICE_DELEGATE,
                                new CodeInsertingTransformer(
                                        data,
                                        METHOD_EXECUTOR$LZYCOMPUTE,
                                        new CodeInsertingTransformer.MethodReplacingInsertionPoint(),
                                        LAZY_EXECUTOR_SERVICE_DELEGATE,
                                        METHOD_EXECUTOR$LZYCOMPUTE)
                                        .andThen(Helpers.replaceMethodAndKeepOriginal(data, METHOD_EXECUTE))
                        );
            };
}
