/*
 * Defines the hooks an Akka Persistence instrumentation implements, plus the static factory and
 * lookup around them. createFor picks a class name from the instrumentations setting and calls
 * that class's static create reflectively with the ActorSystem. It falls back to the no-op
 * instrumentation when creation is disabled or fails. Hooks that return an Object produce an
 * opaque context paired with a matching later hook, and EMPTY_CONTEXT (null) means none. The
 * static access, get and isEnabled helpers find the installed instance through the
 * ExtendedActorSystem and query it by type.
 */
package cinnamon.instrument.akka.persistence;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.event.BusLogging;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public abstract class AkkaPersistenceInstrumentation {
    
    /**
     * Null, so "no context" and an empty context are the same value; AkkaPersistenceEnsemble
     * compares against it with ==.
     */
    public static final Object EMPTY_CONTEXT = null;

    public static final String INSTRUMENTATIONS_SETTING = "akka.persistence.instrumentations";

    /**
     * Thrown by a create method to disable that instrumentation on purpose. createFor logs its
     * message at info level only when the message is non-empty, then uses the no-op instance.
     */
    public static final class DisabledException extends Exception {
        public DisabledException(final String message) {
            super(message);
        }
    }

    /**
     * Returns an empty list when the path is absent, so a missing setting leads createFor to the
     * no-op instrumentation.
     */
    public static List<String> configuredInstrumentations(final Config configuration) {
        if (configuration.hasPath(INSTRUMENTATIONS_SETTING)) {
            return configuration.getStringList(INSTRUMENTATIONS_SETTING);
        } else {
            return Collections.emptyList();
        }
    }

    public static AkkaPersistenceInstrumentation createFor(final ActorSystem system) {
        return createFor(configuredInstrumentations(system.settings().config()), system);
    }

    public static AkkaPersistenceInstrumentation createFor(
            final List<String> instrumentations,
            final ActorSystem system) {
        // Only the number of names picks the path: none gives the no-op class, one is created
        // directly, and two or more go to AkkaPersistenceEnsemble. The ensemble's create reads the
        // names again from the system config, not from this list.
        switch (instrumentations.size()) {
            case 0:
                return createFor("cinnamon.instrument.akka.persistence.NoAkkaPersistenceInstrumentation", system);
            case 1:
                return createFor(instrumentations.get(0), system);
            default:
                return createFor("cinnamon.instrument.akka.persistence.AkkaPersistenceEnsemble", system);
        }
    }

    public static AkkaPersistenceInstrumentation createFor(final String name, final ActorSystem system) {
        final List<Pair<Class<?>, Object>> args = Arrays.asList(
                Pair.of(ActorSystem.class, system));
        // Classes are loaded through the actor system's dynamic-access class loader, so every
        // configured name must be visible to it.
        final ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();
        // Log lines use the requested class name as their source.
        final BusLogging logging = new BusLogging(
                system.eventStream(),
                name,
                AkkaPersistenceInstrumentation.class);
        final Consumer<String> log = message -> logging.debug(message);
        AkkaPersistenceInstrumentation instrumentation = null;
        // The inner try turns creation failures into the no-op fallback. The outer try catches a
        // failure of that fallback too, logs an error and leaves the result null, so callers must
        // check for null.
        try {
            try {
                instrumentation = createInstrumentation(loader, name, args, log);
            } catch (final DisabledException exception) {
                final String message = exception.getMessage();
                if (message.length() > 0) {
                    logging.info("Akka Persistence instrumentation is disabled. {}", message);
                }
                instrumentation = createNoInstrumentation(loader, log);
            } catch (final Throwable throwable) {
                logging.warning("Cannot create Akka Persistence instrumentation. {}", throwable.getMessage());
                instrumentation = createNoInstrumentation(loader, log);
            }
        } catch (final Throwable throwable) {
            logging.error("Unable to create any Akka Persistence instrumentation. {}", throwable.getMessage());
        }
        return instrumentation;
    }

    private static AkkaPersistenceInstrumentation createInstrumentation(
            final ClassLoader loader,
            final String name,
            final List<Pair<Class<?>, Object>> args,
            final Consumer<String> log) throws Throwable {
        // Calls a static method named create on the named class through Reflective, passing the
        // argument pairs. An empty result is turned into NoSuchMethodException, which createFor
        // logs as a warning before using the no-op fallback.
        final Optional<AkkaPersistenceInstrumentation> optional = Reflective
                .<AkkaPersistenceInstrumentation>callFirstStaticMethod(
                        loader,
                        name,
                        "create",
                        args,
                        AkkaPersistenceInstrumentation.class,
                        log);
        if (!optional.isPresent()) {
            throw new NoSuchMethodException(
                String.format("Cannot create AkkaPersistenceInstrumentation with method [%s.create]", name));
        }
        return optional.get();
    }

    private static AkkaPersistenceInstrumentation createNoInstrumentation(
            final ClassLoader loader,
            final Consumer<String> log) throws Throwable {
        // Passes no arguments, matching the parameterless NoAkkaPersistenceInstrumentation.create.
        return createInstrumentation(
                loader,
                "cinnamon.instrument.akka.persistence.NoAkkaPersistenceInstrumentation",
                Collections.emptyList(),
                log);
    }

    /**
     * Returns null when the system is not an ExtendedActorSystem, when it holds no
     * instrumentation, or when the instance does not answer for cls.
     */
    public static <T> T access(final ActorSystem system, final Class<T> cls) {
        T instance = null;
        if (system instanceof ExtendedActorSystem) {
            final AkkaPersistenceInstrumentation instrumentation =
                    ((ExtendedActorSystem) system).akkaPersistenceInstrumentation();
            if (instrumentation != null) {
                instance = instrumentation.access(cls);
            }
        }
        return instance;
    }
    
    /**
     * Works like access, but a missing instance throws IllegalArgumentException naming the class.
     */
    public static <T> T get(final ActorSystem system, final Class<T> cls) {
        final T instance = access(system, cls);
        if (instance != null) {
            return instance;
        }
        throw new IllegalArgumentException(
                "Trying to access non-existent instrumentation [" + cls.getSimpleName() + "]");
    }

    /**
     * Returns false both when nothing is installed and when the installed instance reports itself
     * disabled, as NoAkkaPersistenceInstrumentation does.
     */
    public static boolean isEnabled(final ActorSystem system) {
        final AkkaPersistenceInstrumentation instrumentation =
                access(system, AkkaPersistenceInstrumentation.class);
        return instrumentation != null && instrumentation.isEnabled();
    }

    public abstract void typedPersistentActorInitialized(ActorRef actor);

    /**
     * Enabled by default; AkkaPersistenceEnsemble.create drops members that return false.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Names consumed by the ensemble's topological sort; the default is an empty list.
     */
    public List<String> dependencies() {
        return Collections.emptyList();
    }

    /**
     * Default lookup: returns this when it is an instance of cls, else null. The ensemble's getAll
     * and the static access both go through this method.
     */
    public <T> T access(final Class<T> cls) {
        if (cls.isInstance(this)) {
            return (T) this;
        }
        return null;
    }
    
    /**
     * Performs the same check as access in this base class.
     */
    public <T> T accessByClass(final Class<T> cls) {
        if (cls.isInstance(this)) {
            return (T) this;
        }
        return null;
    }

    /**
     * The returned context is the one the ensemble later splits and hands to
     * afterRequestRecoveryPermit.
     */
    public abstract Object beforeRequestRecoveryPermit(final ActorRef actor);

    public abstract void afterRequestRecoveryPermit(final ActorRef actor, final Object context);

    public abstract void recoveryStarted(final ActorRef actor);

    public abstract void recoveryDone(final ActorRef actor);

    public abstract void recoveryFailed(
            final ActorRef actor,
            final Throwable cause,
            final Object context);

    public abstract void recoveryPermitterStatus(
            final ActorRef actor,
            final int maxPendingStats,
            final int pendingStats,
            final int availableReplays);

    /**
     * In the ensemble, persistEventCalled's result is split into persistEventWritten, whose own
     * result is then split into persistEventDone, persistFailed or persistRejected.
     */
    public abstract Object persistEventCalled(final ActorRef actor, final Object event, final Object context);

    public abstract Object persistEventWritten(final ActorRef actor, final Object event, final Object context);

    public abstract void persistEventDone(final ActorRef actor, final Object event, final Object context);

    public abstract void persistFailed(
            final ActorRef actor,
            final Throwable cause,
            final Object event,
            final long seqNumber,
            final Object context);

    public abstract void persistRejected(
            final ActorRef actor,
            final Throwable cause,
            final Object event,
            final long seqNumber,
            final Object context);
}
