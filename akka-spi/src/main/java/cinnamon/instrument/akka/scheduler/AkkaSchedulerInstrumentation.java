/*
 * Defines the scheduleOnce callbacks and the reflective factory that builds an implementation from
 * configured class names. createFor(system) picks a class from the number of names.
 * createFor(className, system) loads that class through the actor system's dynamic access class
 * loader and calls its static create with the ActorSystem as the candidate argument. Failures fall
 * back to the disabled instrumentation with a log line.
 */
package cinnamon.instrument.akka.scheduler;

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

import scala.concurrent.duration.FiniteDuration;

/**
 * The callbacks of the instrumented scheduler's scheduleOnce. The application names its
 * implementations in {@code akka.scheduler.instrumentations}; each needs a public static
 * {@code create} method, taking the ActorSystem or nothing. The context that scheduleOnceScheduled
 * returns is handed to the later callbacks of the same task.
 */
public abstract class AkkaSchedulerInstrumentation {

    public static final class DisabledException extends Exception {
        public DisabledException(final String message) {
            super(message);
        }
    }

    // ------------------------------------------------------------------------

    public static final Object EMPTY_CONTEXT = null;
    public static final String INSTRUMENTATIONS_SETTING = "akka.scheduler.instrumentations";
    public static final String NO_INSTRUMENTATION = "cinnamon.instrument.akka.scheduler.NoAkkaSchedulerInstrumentation";

    // ------------------------------------------------------------------------

    public static List<String> configuredInstrumentations(final Config config) {
        // A missing setting yields an empty list instead of an exception from getStringList.
        return config.hasPath(INSTRUMENTATIONS_SETTING)
            ? config.getStringList(INSTRUMENTATIONS_SETTING)
            : Collections.emptyList();
    }

    /**
     * Zero configured names give the disabled default, one name is created directly and more go
     * through the AkkaSchedulerEnsemble.
     */
    public static AkkaSchedulerInstrumentation createFor(final ActorSystem system) {
        final List<String> names = configuredInstrumentations(system.settings().config());
        switch (names.size()) {
            case 0:
                return createFor(NO_INSTRUMENTATION, system);
            case 1:
                return createFor(names.get(0), system);
            default:
                // The ensemble rereads the names itself, so only its class name is passed here.
                return createFor("cinnamon.instrument.akka.scheduler.AkkaSchedulerEnsemble", system);
        }
    }

    public static AkkaSchedulerInstrumentation createFor(final String className, final ActorSystem system) {
        // This is the only candidate argument; the fallbacks below pass an empty list, so the
        // disabled class is built through its no-argument create.
        final List<Pair<Class<?>, Object>> args = Arrays.asList(Pair.of(ActorSystem.class, system));
        final ClassLoader classLoader = ((ExtendedActorSystem) system).dynamicAccess().classLoader();
        final BusLogging logging = new BusLogging(system.eventStream(), className, AkkaSchedulerInstrumentation.class);
        // Lets the reflective lookup report its steps at debug level, under the class name as log
        // source.
        final Consumer<String> log = message -> logging.debug(message);

        AkkaSchedulerInstrumentation instrumentation = null;
        try {
            try {
                instrumentation = createInstrumentation(classLoader, className, args, log);
            }
            catch (DisabledException e) {
                // An empty message, as the ensemble throws when nothing is enabled, means a quiet
                // fallback.
                if (e.getMessage().length() > 0) {
                    logging.info("Akka scheduler instrumentation is disabled. {}", e.getMessage());
                }
                // Retried with no arguments; if this also throws, the outer catch logs an error.
                instrumentation = createInstrumentation(classLoader, NO_INSTRUMENTATION, Collections.emptyList(), log);
            }
            catch (Throwable e) {
                logging.warning("Cannot create Akka scheduler instrumentation. {}", e.getMessage());
                instrumentation = createInstrumentation(classLoader, NO_INSTRUMENTATION, Collections.emptyList(), log);
            }
        }
        catch (Throwable e) {
            // In this case instrumentation stays null, so callers of createFor must accept a null
            // result, as AkkaSchedulerEnsemble.create does.
            logging.error("Unable to create any Akka scheduler instrumentation. {}", e.getMessage());
        }
        return instrumentation;
    }

    private static AkkaSchedulerInstrumentation createInstrumentation(final ClassLoader classLoader,
                                                                      final String className,
                                                                      final List<Pair<Class<?>, Object>> args,
                                                                      final Consumer<String> log) throws Throwable {
        final Optional<AkkaSchedulerInstrumentation> optional =
            Reflective.callFirstStaticMethod(classLoader, className, "create", args, AkkaSchedulerInstrumentation.class, log);
        if (optional.isPresent()) {
            return optional.get();
        }
        // An absent result becomes a NoSuchMethodException, which createFor logs as a warning
        // before falling back.
        throw new NoSuchMethodException(String.format(
            "Cannot create AkkaSchedulerInstrumentation with method [%s.create]", className));
    }

    // ------------------------------------------------------------------------

    public boolean isEnabled() {
        // NoAkkaSchedulerInstrumentation overrides this with false, and the ensemble uses it to
        // drop members.
        return true;
    }

    /**
     * Class names that the AkkaSchedulerEnsemble calls before this one; none by default.
     */
    public List<String> dependencies() {
        return Collections.emptyList();
    }

    public abstract Object scheduleOnceScheduled(FiniteDuration delay);

    public abstract void scheduleOnceStarted(Object context);

    public abstract void scheduleOnceCompleted(Object context);

    /**
     * In the ensemble this runs in forward member order like started; only completion runs in
     * reverse.
     */
    public abstract void scheduleOnceCancelled(Object context);
}
