package cinnamon.instrument.scala.future;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/**
 * Scala Future instrumentation: the agent makes the Scala library's futures and promises call it.
 * The instance is created once, when scala.concurrent.impl.Promise$ is initialized, from the class
 * names in the system property "scala.future.instrumentations".
 */
public abstract class ScalaFutureInstrumentation {

    /**
     * Null, so "no context" and a missing context are the same value; callers test it with ==.
     */
    public static final Object EMPTY_CONTEXT = null;

    /**
     * System property naming the instrumentation classes, separated by commas. Each class has a
     * static create() method that returns the instrumentation or throws DisabledException.
     */
    public static final String INSTRUMENTATIONS_PROPERTY = "scala.future.instrumentations";

    /**
     * No name gives NoScalaFutureInstrumentation, one enabled instrumentation is used as it is,
     * and more are wrapped in a ScalaFutureEnsemble. (Not named create, which is the static
     * method that each named class has.)
     */
    public static ScalaFutureInstrumentation createFor(List<String> classNames) {
        List<ScalaFutureInstrumentation> instrumentations = new ArrayList<>();
        for (String name : classNames) {
            ScalaFutureInstrumentation instrumentation = createInstrumentation(name, ScalaFutureInstrumentation.class);
            if (instrumentation != null && instrumentation.enabled()) {
                instrumentations.add(instrumentation);
            }
        }
        switch (instrumentations.size()) {
            case 0:
                return NoScalaFutureInstrumentation.create();
            case 1:
                return instrumentations.get(0);
            default:
                return new ScalaFutureEnsemble(instrumentations);
        }
    }

    /**
     * The class names in the system property, separated by commas; none when it is not set.
     */
    public static List<String> configuredInstrumentations(String property) {
        String names = System.getProperty(property, "").trim();
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                list.add(name.trim());
            }
        }
        return list;
    }

    /**
     * Calls the static create() of the named class, loaded by the loader that holds this class.
     * A DisabledException with a message, and any other failure, is reported on System.err; both
     * give null.
     */
    public static <T> T createInstrumentation(String className, Class<T> type) {
        try {
            Class<?> cls = Class.forName(className, true, ScalaFutureInstrumentation.class.getClassLoader());
            return type.cast(cls.getMethod("create").invoke(null));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause != null && "DisabledException".equals(cause.getClass().getSimpleName())) {
                // An empty message means a quiet disable, so nothing is reported.
                if (cause.getMessage() != null && cause.getMessage().length() > 0) {
                    System.err.println("[Cinnamon] " + type.getSimpleName() + " " + className + " is disabled. " + cause.getMessage());
                }
            } else {
                System.err.println("[Cinnamon] Cannot create " + type.getSimpleName() + " " + className + ". " + cause);
            }
        } catch (Throwable e) {
            System.err.println("[Cinnamon] Cannot create " + type.getSimpleName() + " " + className + ". " + e);
        }
        return null;
    }

    /**
     * Marks the future so that its completion and callbacks carry no context; returns it. Goes
     * through the cnmDisableContext method that the agent adds to scala.concurrent.impl.Promise$.
     */
    public static <T> Future<T> disableContext(Future<T> future) {
        try {
            Class<?> promise = Class.forName("scala.concurrent.impl.Promise$", true, Future.class.getClassLoader());
            return (Future<T>) promise.getMethod("cnmDisableContext", Future.class).invoke(promise.getField("MODULE$").get(null), future);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Scala futures are not instrumented", e);
        }
    }

    public <T> T accessByClass(Class<T> cls) {
        return cls.isInstance(this) ? (T) this : null;
    }

    public boolean enabled() {
        return true;
    }

    public List<String> dependencies() {
        return Collections.emptyList();
    }

    public static final class DisabledException extends Exception {

        public DisabledException(String message) {
            super(message);
        }
    }

    // A new future (or promise) has been created.
    public abstract void futureCreated(Future<?> future);

    // A future is being completed. The returned context-carrier is carried on the value (the Try)
    // that completes it, and handed to futureCallbackScheduled of each of its callbacks.
    public abstract Object futureCompleting(Future<?> future);

    // A future is being completed with the value of an already completed source future
    // (completeWith). The sourceContext is the context-carrier carried on that value.
    public abstract Object futureCompletingWith(Future<?> future, Future<?> source, Object sourceContext);

    // The body of Future.apply or Future.delegate has been scheduled on the executor. The returned
    // state object is handed to futureRunnableStarted.
    public abstract Object futureRunnableScheduled(Future<?> future, ExecutionContext executor);

    // The body has started; the returned object is handed to futureRunnableCompleted.
    public abstract Object futureRunnableStarted(Future<?> future, ExecutionContext executor, Object scheduledContext);

    // The body has completed.
    public abstract void futureRunnableCompleted(Future<?> future, ExecutionContext executor, Object startedContext);

    // A callback (onComplete, map, flatMap, ...) has been added to the future. The returned state
    // object is handed to futureCallbackScheduled.
    public abstract Object futureCallbackAdded(Future<?> future, ExecutionContext executor);

    // The future has completed and the callback is scheduled on its executor; completingContext is
    // the context-carrier carried on the completing value.
    public abstract Object futureCallbackScheduled(Future<?> future, ExecutionContext executor, Object addedContext, Object completingContext);

    // The callback is about to run; the returned object is handed to futureCallbackCompleted.
    public abstract Object futureCallbackStarted(Future<?> future, ExecutionContext executor, Object scheduledContext);

    // The callback has run.
    public abstract void futureCallbackCompleted(Future<?> future, ExecutionContext executor, Object startedContext);
}
