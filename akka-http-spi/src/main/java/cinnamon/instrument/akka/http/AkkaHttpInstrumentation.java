package cinnamon.instrument.akka.http;

import akka.actor.ActorSystem;
import akka.event.BusLogging;
import akka.http.scaladsl.HttpExt;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import scala.util.Try;

/**
 * Base type for the hooks called around client pools, client requests and server bindings,
 * connections and requests. Hooks that start something return a context that is passed back to the
 * matching later hooks.
 */
public abstract class AkkaHttpInstrumentation {

  /**
   * null, so a null context and EMPTY_CONTEXT are the same value.
   */
  public final static Object EMPTY_CONTEXT = null;

  public static final String CONFIG_PATH = "akka.http.instrumentations";
  public final static String NO_INSTR_FQCN = "cinnamon.instrument.akka.http.NoAkkaHttpInstrumentation";
  public final static String ENSEMBLE_FQCN = "cinnamon.instrument.akka.http.AkkaHttpEnsemble";

  /**
   * Create an instance of akka http instrumentation(s) from a list of instrumentation class names
   *
   * @param instrClasses List of class names of AkkaHttpInstrumentation implementations
   * @return AkkaHttpInstrumentation
   */
  public static AkkaHttpInstrumentation create(List<String> instrClasses, ActorSystem system) {
    // Zero names gives the no-op instrumentation, one gives that class directly, and more give the
    // ensemble, which reads the list from CONFIG_PATH itself.
    switch (instrClasses.size()) {
      case 0: {
        return create(NO_INSTR_FQCN, system);
      }
      case 1: {
        return create(instrClasses.get(0), system);
      }
      default: {
        return create(ENSEMBLE_FQCN, system);
      }
    }
  }

  /**
   * Create an instance of akka http instrumentation(s) from a class name
   *
   * @param instrClass Class name of AkkaHttpInstrumentation implementation
   * @return AkkaHttpInstrumentation
   */
  public static AkkaHttpInstrumentation create(String instrClass, ActorSystem system) {
    AkkaHttpInstrumentation instrumentation = null;

    // Logs under the instrumentation class name as source.
    BusLogging log = new BusLogging(system.eventStream(), instrClass, AkkaHttpInstrumentation.class);
    ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();
    List<Pair<Class<?>, Object>> args = Arrays.asList(Pair.of(ActorSystem.class, system));
    Consumer<String> logFn = msg -> log.debug(msg);
    try {
      // The instrumentation class must provide a static create method accepting the ActorSystem;
      // on DisabledException or any other failure the no-op instrumentation is used instead.
      try {
        instrumentation = createInstrumentation(loader, instrClass, args, logFn);
      } catch (DisabledException e) {
        String msg = e.getMessage();
        // An empty message means a quiet disable, as thrown by the ensemble when nothing is
        // enabled.
        if (msg.length() > 0) {
          log.info("Akka http instrumentation is disabled. {}", msg);
        }
        instrumentation = createNoInstrumentation(loader, logFn);
      } catch (Throwable t) {
        log.warning("Cannot create akka http instrumentation. {}", t.getMessage());
        instrumentation = createNoInstrumentation(loader, logFn);
      }
    } catch (Throwable t) {
      log.error("Unable to create any akka http instrumentation. {}", t.getMessage());
    }

    return instrumentation;
  }

  @SuppressWarnings("unchecked")
  private static AkkaHttpInstrumentation createInstrumentation(ClassLoader loader, String instrClass, List<Pair<Class<?>, Object>> args, Consumer<String> log) throws Throwable {
    // Calls the first static create method on the class that matches the given parameters and
    // returns an AkkaHttpInstrumentation.
    Optional<AkkaHttpInstrumentation> instrumentation = Reflective.callFirstStaticMethod(loader, instrClass, "create", args, AkkaHttpInstrumentation.class, log);
    if (instrumentation.isPresent()) {
      return instrumentation.get();
    } else {
      throw new NoSuchMethodException(String.format("Could not create AkkaHttpInstrumentation with method [%s.create]", instrClass));
    }
  }

  private static AkkaHttpInstrumentation createNoInstrumentation(ClassLoader loader, Consumer<String> log) throws Throwable {
    // The no-op class is created through its no-argument create method.
    return createInstrumentation(loader, NO_INSTR_FQCN, Collections.emptyList(), log);
  }

  /**
   * Get access to an enabled instrumentation instance. Doesn't throw an exception
   * if you try to access a disabled or non existent instrumentation, but rather
   * returns null in this case.
   *
   * @param httpExt instance of {@link HttpExt} to access instrumentation from
   * @param cls Class[T] to cast instrumentation to
   * @param <T> Type of the instrumentation
   * @return instrumentation instance of type T, or null
   */
  public static <T> T access(HttpExt httpExt, Class<T> cls) {
    T instr = null;
    if (httpExt != null)
      instr = httpExt.cnmInstrumentation().access(cls);
    return instr;
  }

  /**
   * Check whether an instrumentation plugin of a certain class is enabled
   *
   * @param instr HttpExt instrumentation instance
   * @param cls Class[T] to cast instrumentation to
   * @param <T> Type of the instrumentation
   * @return true if the instrumentation is enabled, false otherwise
   */
  public static <T> boolean exists(HttpExt instr, Class<T> cls) {
    return access(instr, cls) != null;
  }

  /**
   * Get access to an enabled instrumentation instance. Throws an exception if you
   * try to access a disabled or non existent instrumentation.
   *
   * @param httpExt instance of {@link HttpExt} to access instrumentation from
   * @param cls Class[T] to cast instrumentation to
   * @param <T> Type of the instrumentation
   * @return instrumentation instance of type T
   */
  public static <T> T get(HttpExt httpExt, Class<T> cls) {
    T instr = access(httpExt, cls);
    if (instr == null)
      throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + cls.getSimpleName() + "]");
    else
      return instr;

  }

  /**
   * Access {@link AkkaHttpInstrumentation} instance and check whether
   * it's enabled.
   *
   * @param httpExt instance of {@link HttpExt}
   * @return whether instrumentation is enabled
   */
  public static boolean isEnabled(HttpExt httpExt) {
    AkkaHttpInstrumentation instr = AkkaHttpInstrumentation.access(httpExt, AkkaHttpInstrumentation.class);
    return instr != null && instr.isEnabled();
  }

  public static final class DisabledException extends Exception {

    public DisabledException(String msg) {
      super(msg);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T access(Class<T> cls) {
    if (cls.isInstance(this))
      return (T) this;
    else
      return null;
  }

  /**
   * Convenience method that throws exception if the instrumentation
   * with specified type doesn't exist
   *
   * @param instrClass Class[T] to cast instrumentation to
   * @param <T> Type of the instrumentation
   * @return Instrumentation of type T
   * @throws IllegalArgumentException if instrumentation with specified type doesn't exist
   */
  public <T> T get(Class<T> instrClass) {
    T instr = access(instrClass);
    if (instr == null)
      throw new IllegalArgumentException("Trying to access non-existent instrumentation [" + instrClass.getSimpleName() + "]");
    else
      return instr;
  }

  public abstract boolean isEnabled();

  /**
   * Class names that must precede this instrumentation when several are combined; none by default.
   */
  public List<String> dependencies() {
    return Collections.emptyList();
  }

  public abstract boolean isPathDirectiveMappingEnabled();

  public abstract Object clientPoolStarted(String host, int port, String logHandler, int maxConnections);

  public abstract void clientPoolStopped(Object clientPoolContext);

  public abstract Object clientRequest(HttpRequest request, String logHandler);

  public abstract Object clientRequestDispatched(HttpRequest request, Object requestContext, Object unwrappedRequest);

  public abstract HttpRequest clientModifyRequest(HttpRequest request, Object clientContext);

  public abstract Object clientResponse(HttpRequest request, Try<HttpResponse> response, Object clientContext);

  public abstract void clientResponseCompleted(Object responseContext);

  public abstract Object serverBound(InetSocketAddress socket);

  public abstract void serverUnbound(InetSocketAddress socket, Object context);

  public abstract Object serverConnectionStarted(InetSocketAddress remoteAddress, InetSocketAddress localAddress, Object bindingContext);

  public abstract void serverConnectionEnded(InetSocketAddress remoteAddress, InetSocketAddress localAddress, Object connectionContext);

  public abstract Object serverRequest(HttpRequest request, Object connectionContext);

  public abstract Object serverRequestSuspended(HttpRequest request, Object connectionContext);

  public abstract Object serverRequestResumed(HttpRequest request, Object connectionContext);

  public HttpResponse serverResponse(HttpRequest request, HttpResponse response, String routePath, String endpointName, Object requestContext, Object suspendedRequestContext, Object resumedRequestContext) {
    // endpointName wins when it is non-empty, otherwise routePath is used; endpointName must not be null.
    String path = routePath;
    if (!endpointName.isEmpty()) path = endpointName;
    return serverResponse(request, response, path, requestContext, suspendedRequestContext, resumedRequestContext);
  }

  public abstract HttpResponse serverResponse(HttpRequest request, HttpResponse response, String path, Object requestContext, Object suspendedRequestContext, Object resumedRequestContext);

  public abstract void serverRequestCompleted(HttpRequest request, Object requestContext);

}
