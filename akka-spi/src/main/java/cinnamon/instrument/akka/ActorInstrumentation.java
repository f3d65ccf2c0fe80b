/*
 * Connects the instrumented Akka actor classes to a pluggable set of callbacks. create picks one
 * class name from the configured list, offers it four typed arguments, and calls that class's
 * static create through Reflective. A disabled or failing class falls back to
 * NoActorInstrumentation, and if that fallback fails too, null is returned. isEnabled checks the
 * instance held by an ExtendedActorSystem. A thread-local carries the actor context that callers
 * set and read on the same thread.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DynamicAccess;
import akka.actor.ExtendedActorSystem;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.BusLogging;
import akka.event.EventStream;
import akka.event.Logging;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The callbacks that the instrumented Akka actor classes make. The application names its
 * implementations in {@code akka.instrumentations}; each needs a public static {@code create}
 * method taking any of the arguments that {@link #create} offers. Callbacks that start something
 * return a context that is handed back to the matching later callbacks.
 */
public abstract class ActorInstrumentation {

    /**
     * When this exception reaches create, the instrumentation is treated as switched off rather
     * than broken. Its message is logged at info, and only if it is non-empty, before falling back
     * to the no-op class.
     */
    public static final class DisabledException extends Exception {
        public DisabledException(final String message) {
            super(message);
        }
    }

    /**
     * Data that instrumentations share. Listed for copying into the application; nothing in the
     * agent calls members on it.
     */
    public interface DataRegistry {
    }

    // ------------------------------------------------------------------------

    public static final Object EMPTY_CONTEXT = null;
    public static final String INSTRUMENTATIONS_SETTING = "akka.instrumentations";
    public static final String NO_INSTRUMENTATION = "cinnamon.instrument.akka.NoActorInstrumentation";
    public static final String ENSEMBLE = "cinnamon.instrument.akka.Ensemble";

    /**
     * Holds one value per thread. A thread that never set a context reads null, and nothing here
     * clears the value except a call to setCurrentActorContext with null.
     */
    private static final ThreadLocal<ActorContext> currentActorContext = new ThreadLocal<>();

    // ------------------------------------------------------------------------

    /**
     * Zero names give the disabled NoActorInstrumentation, one name is created directly and more
     * go through the Ensemble, which reads the names from the config again. The list itself is not
     * offered, so that this method never matches a class's create.
     */
    public static ActorInstrumentation create(final List<String> instrumentations,
                                              final DynamicAccess dynamicAccess,
                                              final String name,
                                              final Config config,
                                              final EventStream eventStream) {
        // Picks the class to create from the list. For example, [] gives NoActorInstrumentation,
        // ["a.B"] gives a.B, and ["a.B", "c.D"] gives the Ensemble.
        final String className;
        switch (instrumentations.size()) {
            case 0:
                className = NO_INSTRUMENTATION;
                break;
            case 1:
                className = instrumentations.get(0);
                break;
            default:
                className = ENSEMBLE;
                break;
        }

        // Each pair gives a parameter type and the value that can fill it, so a create may take
        // any subset of these.
        final List<Pair<Class<?>, Object>> args = Arrays.asList(
            Pair.of(DynamicAccess.class, dynamicAccess),
            Pair.of(String.class, name),
            Pair.of(Config.class, config),
            Pair.of(EventStream.class, eventStream));

        // Classes are resolved through the system's DynamicAccess loader, so classes named in the
        // application config are found.
        final ClassLoader classLoader = dynamicAccess.classLoader();
        // The log source is the chosen class name, so every message names the class that was being
        // created.
        final BusLogging logging = new BusLogging(eventStream, className, ActorInstrumentation.class);
        final Consumer<String> log = message -> logging.debug(message);

        ActorInstrumentation instrumentation = null;
        try {
            try {
                instrumentation = createInstrumentation(classLoader, className, args, log);
            }
            catch (DisabledException e) {
                if (e.getMessage().length() > 0) {
                    logging.info("Akka actor instrumentation is disabled. {}", e.getMessage());
                }
                // The fallback is offered no arguments at all, unlike the configured class.
                instrumentation = createInstrumentation(classLoader, NO_INSTRUMENTATION, Collections.emptyList(), log);
            }
            catch (Throwable e) {
                // Any other failure lands here, including the NoSuchMethodException raised when no
                // create fits. It is logged as a warning, and the same no-op fallback is tried.
                logging.warning("Cannot create Akka actor instrumentation. {}", e.getMessage());
                instrumentation = createInstrumentation(classLoader, NO_INSTRUMENTATION, Collections.emptyList(), log);
            }
        }
        catch (Throwable e) {
            // Reached only when the fallback itself throws. The method then returns null, and
            // isEnabled(ActorSystem) checks for that null.
            logging.error("Unable to create any Akka actor instrumentation. {}", e.getMessage());
        }
        return instrumentation;
    }

    private static ActorInstrumentation createInstrumentation(final ClassLoader classLoader,
                                                              final String className,
                                                              final List<Pair<Class<?>, Object>> args,
                                                              final Consumer<String> log) throws Throwable {
        // The Optional is empty when the class has no matching static create. That case becomes a
        // NoSuchMethodException below.
        final Optional<ActorInstrumentation> optional =
            Reflective.callFirstStaticMethod(classLoader, className, "create", args, ActorInstrumentation.class, log);
        if (optional.isPresent()) {
            return optional.get();
        }
        throw new NoSuchMethodException(String.format(
            "Cannot create ActorInstrumentation with method [%s.create]", className));
    }

    /**
     * True when the system holds an enabled instrumentation.
     */
    public static boolean isEnabled(final ActorSystem system) {
        // A system that is not an ExtendedActorSystem never counts as instrumented.
        if (system instanceof ExtendedActorSystem) {
            final ActorInstrumentation instrumentation = ((ExtendedActorSystem) system).instrumentation();
            return instrumentation != null && instrumentation.isEnabled();
        }
        return false;
    }

    /**
     * The context of the actor that is being created or is handling a message on this thread.
     */
    public static ActorContext getCurrentActorContext() {
        return currentActorContext.get();
    }

    public static void setCurrentActorContext(final ActorContext context) {
        currentActorContext.set(context);
    }

    // ------------------------------------------------------------------------

    public boolean isEnabled() {
        // Enabled by default. A subclass returns false here to report itself off.
        return true;
    }

    /**
     * Class names that the Ensemble calls before this one; none by default.
     */
    public List<String> dependencies() {
        return Collections.emptyList();
    }

    // ------------------------------------------------------------------------

    public abstract void systemStarted(ActorSystem system);

    public abstract void systemShutdown(ActorSystem system);

    public abstract void actorCreated(ActorRef actor, MessageDispatcher dispatcher);

    public abstract void actorStarted(ActorRef actor);

    public abstract void actorStopped(ActorRef actor);

    /**
     * The context returned here is handed to actorReceived as toldContext, and to actorRouted when
     * a router forwards the message.
     */
    public abstract Object actorTold(ActorRef recipient, Object message, ActorRef sender);

    /**
     * The context returned here, built from toldContext, is passed to actorCompleted for the same
     * message.
     */
    public abstract Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object toldContext);

    public abstract void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context);

    /**
     * The context returned here comes back as sentContext in systemMessageReceived. That
     * callback's result then goes to systemMessageCompleted.
     */
    public abstract Object systemMessageSent(ActorRef recipient, SystemMessage message);

    public abstract Object systemMessageReceived(ActorRef actor, SystemMessage message, Object sentContext);

    public abstract void systemMessageCompleted(ActorRef actor, SystemMessage message, Object context);

    public abstract void eventActorFailure(ActorRef actor, Throwable cause);

    public abstract void eventLogError(Logging.Error error);

    public abstract void eventLogWarning(Logging.Warning warning);

    public abstract void eventUnhandled(ActorRef recipient, Object message, ActorRef sender);

    public abstract void eventDeadLetter(ActorRef recipient, Object message, ActorRef sender);

    public abstract void actorMessageDropped(ActorRef recipient, Object message, ActorRef sender);

    public abstract void actorStashed(ActorRef actor, Object message, ActorRef sender);

    /**
     * count is the number of messages taken from the stash.
     */
    public abstract void actorUnstashed(ActorRef actor, int count);

    public abstract void actorStashCleared(ActorRef actor, int count);

    /**
     * A typed stash buffer was emptied; Akka's typed buffer has no count left at that point.
     */
    public abstract void actorStashCleared(ActorRef actor);

    public abstract void actorRouted(ActorRef router, Object message, ActorRef sender, Object toldContext);

    /**
     * The context returned here is passed to dispatcherStarted, dispatcherInhabitants,
     * dispatcherExecute and dispatcherShutdown for the same dispatcher.
     */
    public abstract Object dispatcherCreated(MessageDispatcher dispatcher);

    public abstract void dispatcherStarted(MessageDispatcher dispatcher, Object context);

    /**
     * inhabitants is the dispatcher's count of attached actors at the time of the call.
     */
    public abstract void dispatcherInhabitants(MessageDispatcher dispatcher, long inhabitants, Object context);

    public abstract void dispatcherExecute(MessageDispatcher dispatcher, Object context);

    public abstract void dispatcherShutdown(MessageDispatcher dispatcher, Object context);

    /**
     * Together with the three callbacks below, this follows one mailbox through being scheduled,
     * running, completing a run and going idle.
     */
    public abstract void mailboxScheduled(ActorRef actor);

    public abstract void mailboxRunStarted(ActorRef actor);

    public abstract void mailboxRunCompleted(ActorRef actor);

    public abstract void mailboxIdle(ActorRef actor);

    /**
     * The context returned here is handed back to messageUnbuffered when the same message leaves
     * the buffer.
     */
    public abstract Object messageBuffered(Object message, ActorRef sender);

    public abstract void messageUnbuffered(Object message, ActorRef sender, Object context);
}
