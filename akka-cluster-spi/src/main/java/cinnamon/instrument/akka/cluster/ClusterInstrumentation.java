/*
 * Base type for Akka Cluster instrumentation, plus the static factory that builds one reflectively
 * from configuration. The class names under akka.cluster.instrumentations choose the target: none
 * gives NoClusterInstrumentation, one gives that class, and several give ClusterEnsemble. Creation
 * calls the target's static create through the actor system's class loader, and a failure degrades
 * to NoClusterInstrumentation. The static access, get and isEnabled helpers look up the
 * instrumentation attached to an ExtendedActorSystem and narrow it to a requested type.
 */
package cinnamon.instrument.akka.cluster;

import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.ExtendedActorSystem;
import akka.event.BusLogging;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import com.typesafe.config.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public abstract class ClusterInstrumentation {

    /**
     * A static create throws this to signal that the instrumentation should be off; createFor logs
     * a non-empty message at info level.
     */
    public final static class DisabledException extends Exception {
        public DisabledException(final String message) {
            super(message);
        }
    }

    // ------------------------------------------------------------------------

    public static final Object EMPTY_CONTEXT = null;
    /**
     * Config path read by configuredInstrumentations; its value is a list of class names that
     * createFor loads.
     */
    public static final String INSTRUMENTATIONS_SETTING = "akka.cluster.instrumentations";

    // ------------------------------------------------------------------------

    public static List<String> configuredInstrumentations(final Config config) {
        // A missing path yields an empty list, which createFor maps to NoClusterInstrumentation.
        return config.hasPath(INSTRUMENTATIONS_SETTING)
            ? config.getStringList(INSTRUMENTATIONS_SETTING)
            : Collections.emptyList();
    }

    public static ClusterInstrumentation createFor(final ActorSystem system) {
        return createFor(configuredInstrumentations(system.settings().config()), system);
    }

    public static ClusterInstrumentation createFor(final List<String> instrumentations, final ActorSystem system) {

        final String className;

        // With one entry, that class is loaded directly; with two or more, ClusterEnsemble is
        // loaded, and its create reads the same setting again to build each name.
        switch (instrumentations.size()) {
            case 0:
                className = "cinnamon.instrument.akka.cluster.NoClusterInstrumentation";
                break;

            case 1:
                className = instrumentations.get(0);
                break;

            default:
                className = "cinnamon.instrument.akka.cluster.ClusterEnsemble";
                break;
        }

        return createFor(className, system);
    }

    public static ClusterInstrumentation createFor(final String className, final ActorSystem system) {

        // The only argument offered to the static create is the ActorSystem, paired with its
        // declared type.
        final List<Pair<Class<?>, Object>> args = Arrays.asList(
            Pair.of(ActorSystem.class, system));

        // Classes are resolved through the actor system's dynamic access class loader, not the
        // caller's.
        final ClassLoader classLoader = system.systemImpl().dynamicAccess().classLoader();
        final BusLogging logging = new BusLogging(system.eventStream(), className, ClusterInstrumentation.class);
        // Passed to Reflective so its messages become debug logs under className.
        final Consumer<String> log = message -> logging.debug(message);

        ClusterInstrumentation instrumentation = null;

        // The try is nested: the inner handlers fall back to NoClusterInstrumentation, and the
        // outer handler also catches a failure of that fallback, leaving the result null.
        try {
            try {
                instrumentation = createInstrumentation(classLoader, className, args, log);
            }
            catch (DisabledException e) {
                String message = e.getMessage();
                // An empty message, as ClusterEnsemble.create uses when nothing is enabled,
                // suppresses the info log.
                if (message.length() > 0) {
                    logging.info("Akka Cluster instrumentation is disabled. {}", message);
                }
                instrumentation = createNoInstrumentation(classLoader, log);
            }
            catch (Throwable e) {
                // exceptions are ignored, but only logged as a warning
                logging.warning("Cannot create Akka Cluster instrumentation. {}", e.getMessage());
                instrumentation = createNoInstrumentation(classLoader, log);
            }
        }
        catch (Throwable e) {
            logging.error("Unable to create any Akka Cluster instrumentation. {}", e.getMessage());
        }

        // Null only when even NoClusterInstrumentation could not be created.
        return instrumentation;
    }

    private static ClusterInstrumentation createInstrumentation(final ClassLoader classLoader,
                                                                final String className,
                                                                final List<Pair<Class<?>, Object>> args,
                                                                final Consumer<String> log) throws Throwable {
        // Asks Reflective.callFirstStaticMethod for a static create on className with these args
        // and ClusterInstrumentation as the result type; an empty Optional becomes
        // NoSuchMethodException so that the caller's fallback runs.
        final Optional<ClusterInstrumentation> optional =
            Reflective.callFirstStaticMethod(classLoader, className, "create", args,
                                             ClusterInstrumentation.class, log);
        if (optional.isPresent()) {
            return optional.get();
        }
        else {
            throw new NoSuchMethodException(String.format(
                "Cannot create ClusterInstrumentation with method [%s.create]", className));
        }
    }

    private static ClusterInstrumentation createNoInstrumentation(final ClassLoader classLoader,
                                                                  final Consumer<String> log) throws Throwable {
        // Passes no arguments, matching NoClusterInstrumentation.create().
        return createInstrumentation(classLoader,
                                     "cinnamon.instrument.akka.cluster.NoClusterInstrumentation",
                                     Collections.emptyList(),
                                     log);
    }

    /**
     * Access the instrumentation object from an `ActorSystem`. Returns a typed instrumentation object or null when not present.
     */
    public static <T> T access(final ActorSystem system, final Class<T> clazz) {
        T instance = null;
        // Systems that are not an ExtendedActorSystem give null without a lookup.
        if (system instanceof ExtendedActorSystem) {
            ClusterInstrumentation instrumentation = ((ExtendedActorSystem) system).clusterInstrumentation();
            if (instrumentation != null) {
                // Delegates to the instance access, which by default returns the attached
                // instrumentation itself when it is of clazz.
                instance = instrumentation.access(clazz);
            }
        }
        return instance;
    }

    /**
     * Get instrumentation object from an `ActorSystem`. Throws an IllegalArgumentException when not present.
     */
    public static <T> T get(final ActorSystem system, final Class<T> clazz) {
        T instance = access(system, clazz);
        if (instance == null) {
            throw new IllegalArgumentException("Trying to access non-existent instrumentation [" +
                                               clazz.getSimpleName() + "]");
        }
        return instance;
    }

    /**
     * Checks if the Cluster instrumentation is attached and enabled.
     */
    public static boolean isEnabled(final ActorSystem system) {
        // Asks for the base type, so under the default access any attached instrumentation
        // matches; NoClusterInstrumentation then reports false through its isEnabled override.
        ClusterInstrumentation instrumentation = access(system, ClusterInstrumentation.class);
        return (instrumentation != null) && instrumentation.isEnabled();
    }

    // ------------------------------------------------------------------------

    public boolean isEnabled() {
        // Enabled by default; ClusterEnsemble.create drops members that return false.
        return true;
    }

    public List<String> dependencies() {
        // Used by ClusterEnsemble.create when sorting members; empty by default.
        return Collections.emptyList();
    }

    public <T> T access(Class<T> clazz) {
        // The unchecked cast is guarded by isInstance, so a non-matching clazz gives null rather
        // than a ClassCastException.
        return clazz.isInstance(this) ? (T) this : null;
    }

    public <T> T accessByClass(Class<T> clazz) {
        return clazz.isInstance(this) ? (T) this : null;
    }

    /**
     * Receives a split brain resolver decision string together with selfAddress and both node
     * sets; ClusterEnsemble forwards it to each member.
     */
    public abstract void splitBrainResolverDecision(final Address selfAddress,
                                                    final String decision,
                                                    final Set<Address> nodes,
                                                    final Set<Address> unreachableNodes);
}
