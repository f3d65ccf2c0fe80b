package cinnamon.instrument.lagom.projection;

import akka.actor.ActorSystem;
import akka.event.BusLogging;
import akka.persistence.query.Offset;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public abstract class LagomProjectionInstrumentation {

  /**
   * Null stands for "no context"; ensembles rely on this identity check to avoid per-event arrays.
   */
  public static final Object EMPTY_CONTEXT = null;

  public static final String CONFIG_PATH = "lagom.projection.instrumentations";

  public static final String NO_INSTR_FQCN = "cinnamon.instrument.lagom.projection.NoLagomProjectionInstrumentation";

  public static final String ENSEMBLE_FQCN = "cinnamon.instrument.lagom.projection.LagomProjectionEnsemble";

  /**
   * Creates an instance given the list of FQCNs. The length of the list determines the kind of instrumentation:
   * <ul>
   *   <li> 0 --> No instrumentation: {@link NoLagomProjectionInstrumentation}
   *   <li> 1 --> One instrumentation
   *   <li> more --> {@link LagomProjectionEnsemble}
   * </ul>
   */
  public static LagomProjectionInstrumentation create(List<String> instrumentationNames, ActorSystem system) {
    // Size picks the shape: none maps to the no-op, one is loaded directly, more load the
    // ensemble, which rereads the list from config.
    switch (instrumentationNames.size()) {
      case 0:
        return LagomProjectionInstrumentation.create(NO_INSTR_FQCN, system);
      case 1:
        return LagomProjectionInstrumentation.create(instrumentationNames.get(0), system);
      default:
        return LagomProjectionInstrumentation.create(ENSEMBLE_FQCN, system);
    }
  }

  /**
   * Creates an instance given the fully
   * qualified class name, using reflection. If no implementation is found, a NOP implementation will be returned.
   * @param className the FQCN
   * @param system the actor system
   */
  public static LagomProjectionInstrumentation create(String className, ActorSystem system) {
    BusLogging busLogging =
      new BusLogging(system.eventStream(), className, LagomProjectionInstrumentation.class);
    // Loading through the actor system's class loader lets configured classes come from the
    // application classpath.
    final ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();
    // Arguments to the create method to be passed by reflection
    final List<Pair<Class<?>, Object>> args =
      Arrays.asList(Pair.of(ActorSystem.class, system));
    LagomProjectionInstrumentation instrumentation = null;
    // Reflection lookup problems are only logged at debug level; the outcome surfaces through the
    // exceptions below.
    Consumer<String> log = msg -> busLogging.debug(msg);
    try {
      try {
        instrumentation = createInstrumentation(loader, className, args, log);
      } catch (DisabledException e) {
        final String msg = e.getMessage();
        // A DisabledException with an empty message is a silent opt-out; only non-empty reasons
        // are logged.
        if (msg.length() > 0) // Ignore empty messages
          busLogging.info("Lagom Projection instrumentation is disabled. {}", e.getMessage());
        // Any failure to build the requested class falls back to the no-op instance so callers
        // normally get a non-null instrumentation.
        instrumentation = createNoInstrumentation(loader, args, log);
      } catch (Throwable e) {
        busLogging.warning("Cannot create Lagom Projection instrumentation. {}", e.getMessage());
        instrumentation = createNoInstrumentation(loader, args, log);
      }
    } catch (Throwable e) {
      // Reached only if the no-op fallback itself fails; then null is returned.
      busLogging.error("Unable to create any Lagom Projection instrumentation. {}", e.getMessage());
    }
    return instrumentation;
  }

  private static LagomProjectionInstrumentation createInstrumentation(
    ClassLoader loader, String className,
    List<Pair<Class<?>, Object>> args,
    Consumer<String> log) throws Throwable {
    Optional<LagomProjectionInstrumentation> opt =
      Reflective.callFirstStaticMethod(loader, className, "create", args, LagomProjectionInstrumentation.class, log);
    if (opt.isPresent()) {
      return opt.get();
    } else {
      // Message lists the argument types tried, e.g. "[Foo.create(class akka.actor.ActorSystem)]".
      throw new NoSuchMethodException(
        String.format("Could not create LagomProjectionInstrumentation with method [%s.create(%s)]",
          className, args.stream().map(p -> p.v1.toString()).collect(Collectors.joining(","))));
    }
  }

  private static LagomProjectionInstrumentation createNoInstrumentation(
    ClassLoader loader,
    List<Pair<Class<?>, Object>> args,
    Consumer<String> log) throws Throwable {
    return createInstrumentation(loader, NO_INSTR_FQCN, args, log);
  }


  public static final class DisabledException extends Exception {

    public DisabledException(String message) {
      super(message);
    }

  }

  /**
   * Returns the requested instrumentation.
   */
  public <T> T access(Class<T> classRef) {
    // Default for a single instrumentation: itself if it has the requested type, otherwise null.
    return classRef.isInstance(this) ? (T) this : null;
  }

  /**
   * Returns the requested instrumentation. If it is not found, throws an exception.
   */
  public <T> T get(Class<T> classRef) {
    // Same lookup as access, but a missing instrumentation is an error rather than null.
    T instrumentation = access(classRef);
    if (instrumentation != null) {
      return instrumentation;
    } else {
      throw new IllegalArgumentException("Trying to access non-existent instrumentation [" +
        classRef.getSimpleName() + "]");
    }
  }

  //
  // Metadata
  //

  public abstract boolean isEnabled();

  /**
   * Class names this instrumentation must run after when combined in an ensemble; none by default.
   */
  public List<String> dependencies() {
    return Collections.emptyList();
  }

  //
  // From offset: Static methods
  //

  public static <T> T access(Offset offset, Class<T> classRef) {
    // A null offset yields null instead of failing, so callers can probe untracked offsets.
    return offset != null ? offset.getInstrumentation().access(classRef) : null;
  }

  public static <T> boolean exists(Offset offset, Class<T> classRef) {
    return access(offset, classRef) != null;
  }

  public static <T> T get(Offset offset, Class<T> classRef) {
    T instrumentation = access(offset, classRef);
    if (instrumentation != null) {
      return instrumentation;
    } else {
      throw new IllegalArgumentException("Trying to access non-existent instrumentation [" +
        classRef.getSimpleName() + "]");
    }
  }

  /**
   * Is Lagom Projection instrumentation enabled for the given offset?
   */
  public static boolean isEnabled(Offset offset) {
    LagomProjectionInstrumentation instrumentation = access(offset, LagomProjectionInstrumentation.class);
    // Instrumentation present but disabled, such as the no-op instance, counts as not enabled.
    return instrumentation != null && instrumentation.isEnabled();
  }

  //
  // Interception
  //

  /**
   * Called when a flow starts processing an event
   *
   * @param processId name of the flow identifier
   * @return context that will be propagated to other methods
   */
  public abstract Object startProcessing(String processId);

  /**
   * Called after the user flow has finished executing, just before handling job offset.
   *
   * @param offset the event offset
   * @param processId name of the flow identifier
   * @param flowName name of the event class
   * @param context result of the startProcessing() call
   */
  public abstract Object afterUserFlow(long offset, String processId, String flowName, Object context);

  /**
   * Called after offset has been handled.
   *
   * @param offset the event offset
   * @param processId name of the flow identifier
   * @param flowName name of the event class
   * @param context result of afterUserFlow() call
   */
  public abstract void completedProcessing(long offset, String processId, String flowName, Object context);

  /**
   * Called when the flow fails.
   *
   * @param processId name of the flow identifier
   * @param flowName name of the event class
   * @param cause the exception
   */
  public abstract void failed(String processId, String flowName, Throwable cause);

}
