/*
 * Base contract for Play WS client instrumentation, plus the reflective factory and static
 * lookups. Hooks return opaque context objects that callers pass back to later hooks, with
 * EMPTY_CONTEXT (null) meaning none. The create methods build a subclass by reflectively calling
 * its static create with the ActorSystem. When that fails or reports itself disabled, they fall
 * back to NoPlayWSInstrumentation. The static access methods take the instrumentation held by a
 * Java or Scala AhcWSClient and search it by type.
 */
package cinnamon.instrument.play.ws;

import akka.actor.ActorSystem;
import akka.event.BusLogging;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import play.libs.ws.ahc.AhcWSClient;

/**
 * Play WS Instrumentation wraps around the creation of the client and its requests and responses.
 */
public abstract class PlayWSInstrumentation {

    /**
     * It is null, so "no context" and a hook returning null are the same value.
     */
    public static final Object EMPTY_CONTEXT = null;

    public static final String CONFIG_PATH = "play.ws.instrumentations";
    public static final String NO_INSTR_FQCN = "cinnamon.instrument.play.ws.NoPlayWSInstrumentation";
    public static final String ENSEMBLE_FQCN = "cinnamon.instrument.play.ws.PlayWSEnsemble";

    /**
     * With zero names this is the no-op. With one name, that class is built directly. With two or
     * more, the ensemble is built, and it rereads the names from CONFIG_PATH instead of using this
     * list.
     */
    public static PlayWSInstrumentation create(List<String> classNames, ActorSystem system) {
        switch (classNames.size()) {
            case 0:
                return create(NO_INSTR_FQCN, system);
            case 1:
                return create(classNames.get(0), system);
            default:
                return create(ENSEMBLE_FQCN, system);
        }
    }

    /**
     * This can return null, but only when even the NoPlayWSInstrumentation fallback cannot be
     * created; that case is logged at error.
     */
    public static PlayWSInstrumentation create(String className, ActorSystem system) {
        BusLogging logger = new BusLogging(system.eventStream(), className, PlayWSInstrumentation.class);
        ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();

        // This is the single argument offered to the target's static create: the ActorSystem,
        // keyed by its type.
        List<Pair<Class<?>, Object>> createParams = Arrays.asList(Pair.of(ActorSystem.class, system));
        Consumer<String> logDebug = (String str) -> logger.debug(str);

        PlayWSInstrumentation instrumentation = null;
        try {
            try {
                instrumentation = createInstrumentation(loader, className, createParams, logDebug);
            } catch (DisabledException ex) {
                String msg = ex.getMessage();
                // A DisabledException with an empty message falls back to the no-op without
                // logging. A non-empty message is logged at info.
                if (msg.length() > 0) {
                    logger.info("PlayWS instrumentation is disabled. {}", msg);
                }
                instrumentation = createNoInstrumentation(loader, logDebug);
            } catch (Throwable ex) {
                logger.warning("Cannot create PlayWS instrumentation. {}", ex.getMessage());
                instrumentation = createNoInstrumentation(loader, logDebug);
            }
        } catch (Throwable ex) {
            logger.error("Unable to create any PlayWS instrumentation. {}", ex.getMessage());
        }
        return instrumentation;
    }

    private static PlayWSInstrumentation createInstrumentation(ClassLoader loader, String className, List<Pair<Class<?>, Object>> params, Consumer<String> logDebug) throws Throwable {
        // An empty Optional from Reflective is turned into NoSuchMethodException, so the callers'
        // catch blocks treat it like any other creation failure.
        Optional<PlayWSInstrumentation> created = Reflective.callFirstStaticMethod(loader, className, "create", params, PlayWSInstrumentation.class, logDebug);
        if (created.isPresent()) return created.get();
        else throw new NoSuchMethodException(String.format("Could not create PlayWSInstrumentation with method [%s.create]", className));
    }

    /**
     * It passes no parameters because NoPlayWSInstrumentation.create takes none.
     */
    private static PlayWSInstrumentation createNoInstrumentation(ClassLoader loader, Consumer<String> logDebug) throws Throwable {
        return createInstrumentation(loader, NO_INSTR_FQCN, Collections.emptyList(), logDebug);
    }

    /**
     * Anything other than the Java or Scala AhcWSClient, or null, gives null. It never throws
     * here.
     */
    public static <T> T access(Object ahcWSClient, Class<T> clazz) {
        PlayWSInstrumentation instrumentation = null;
        if (ahcWSClient != null) {
            if (ahcWSClient instanceof AhcWSClient) {
                instrumentation = ((AhcWSClient) ahcWSClient).getInstrumentation();
            } else if (ahcWSClient instanceof play.api.libs.ws.ahc.AhcWSClient) {
                instrumentation = ((play.api.libs.ws.ahc.AhcWSClient) ahcWSClient).getInstrumentation();
            }

            if (instrumentation != null) {
                return instrumentation.access(clazz);
            }
        }
        return null;
    }

    public static <T> boolean exists(Object ahcWSClient, Class<T> clazz) {
        return access(ahcWSClient, clazz) != null;
    }

    public static <T> T get(Object ahcWSClient, Class<T> clazz) {
        T instrumentation = access(ahcWSClient, clazz);
        if (instrumentation != null) return instrumentation;
        else throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
    }

    /**
     * A client with no instrumentation counts as disabled, as does one whose instrumentation is
     * NoPlayWSInstrumentation.
     */
    public static boolean isEnabled(Object ahcWSClient) {
        PlayWSInstrumentation instrumentation = access(ahcWSClient, PlayWSInstrumentation.class);
        return instrumentation != null && instrumentation.isEnabled();
    }

    /**
     * A create method throws this to say it chose not to run rather than failed. The message is
     * logged only when it is non-empty.
     */
    public final static class DisabledException extends Exception {
        public DisabledException(String message) {
            super(message);
        }
    }

    public abstract boolean isEnabled();

    /**
     * This returns this instance when it matches the type, and null otherwise. PlayWSEnsemble
     * overrides it to search its children as well.
     */
    public <T> T access(Class<T> clazz) {
        if (clazz.isInstance(this)) return (T) this;
        else return null;
    }

    public <T> T get(Class<T> clazz) {
        T instrumentation = access(clazz);
        if (instrumentation != null) return instrumentation;
        else throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + clazz.getSimpleName() + "]");
    }

    /**
     * PlayWSEnsemble uses these names to order its children; the default list is empty.
     */
    public List<String> dependencies() {
        return Collections.emptyList();
    }

    public abstract Object clientCreated();

    public abstract void clientDestroyed(Object clientContext);

    public abstract Object clientRequest(HttpRequest request, Object clientContext);

    public abstract Object clientResponse(HttpResponse response, Object requestContext);

    public abstract void clientResponseCompleted(Object requestContext);

}
