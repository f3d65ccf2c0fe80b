package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.event.BusLogging;
import akka.stream.Attributes;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import cinnamon.shaded.datastructure.Pair;
import cinnamon.shaded.dynamic.Reflective;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import scala.util.Try;

/**
 * Base type for the hooks that an instrumented Akka Streams materializer calls: materializations,
 * stage logics and their connections, the signals between stages, async boundaries, buffers and
 * futures. Hooks that start something return a context that is passed back to the matching later
 * hooks. Each ActorMaterializer creates one from the names under CONFIG_PATH.
 */
public abstract class AkkaStreamInstrumentation {

  /**
   * null, so a null context and EMPTY_CONTEXT are the same value.
   */
  public final static Object EMPTY_CONTEXT = null;

  public static final String CONFIG_PATH = "akka.stream.instrumentations";
  public final static String NO_INSTR_FQCN = "cinnamon.instrument.akka.stream.NoAkkaStreamInstrumentation";
  public final static String ENSEMBLE_FQCN = "cinnamon.instrument.akka.stream.AkkaStreamEnsemble";

  /**
   * Create an instance of akka stream instrumentation(s) from a list of instrumentation class
   * names: none gives the no-op instrumentation, one gives that class, more give the ensemble,
   * which reads the list from CONFIG_PATH itself.
   */
  public static AkkaStreamInstrumentation create(List<String> instrClasses, ActorSystem system) {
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
   * Create an instance of akka stream instrumentation from a class name, through its static
   * create method that takes the ActorSystem; on DisabledException or any other failure the
   * no-op instrumentation is used instead.
   */
  public static AkkaStreamInstrumentation create(String instrClass, ActorSystem system) {
    AkkaStreamInstrumentation instrumentation = null;

    BusLogging log = new BusLogging(system.eventStream(), instrClass, AkkaStreamInstrumentation.class);
    ClassLoader loader = system.systemImpl().dynamicAccess().classLoader();
    List<Pair<Class<?>, Object>> constructorParams = Arrays.asList(Pair.of(ActorSystem.class, system));
    Consumer<String> logFn = msg -> log.debug(msg);
    try {
      try {
        instrumentation = createInstrumentation(loader, instrClass, constructorParams, logFn);
      } catch (DisabledException e) {
        String msg = e.getMessage();
        // An empty message means a quiet disable, as thrown by the ensemble when nothing is
        // enabled.
        if (msg.length() > 0) {
          log.info("Akka stream instrumentation is disabled. {}", msg);
        }
        instrumentation = createNoInstrumentation(loader, logFn);
      } catch (Throwable t) {
        log.warning("Cannot create akka stream instrumentation. {}", t.getMessage());
        instrumentation = createNoInstrumentation(loader, logFn);
      }
    } catch (Throwable t) {
      log.error("Unable to create any akka stream instrumentation. {}", t.getMessage());
    }

    return instrumentation;
  }

  private static AkkaStreamInstrumentation createInstrumentation(ClassLoader loader, String instrClass, List<Pair<Class<?>, Object>> constructorParams, Consumer<String> log) throws Throwable {
    Optional<AkkaStreamInstrumentation> instrumentation = Reflective.callFirstStaticMethod(loader, instrClass, "create", constructorParams, AkkaStreamInstrumentation.class, log);
    if (instrumentation.isPresent()) {
      return instrumentation.get();
    } else {
      throw new NoSuchMethodException(String.format("Could not create AkkaStreamInstrumentation with method [%s.create]", instrClass));
    }
  }

  private static AkkaStreamInstrumentation createNoInstrumentation(ClassLoader loader, Consumer<String> log) throws Throwable {
    return createInstrumentation(loader, NO_INSTR_FQCN, Collections.emptyList(), log);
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

  public abstract boolean isEnabled();

  /**
   * Class names that must precede this instrumentation when several are combined; none by default.
   */
  public List<String> dependencies() {
    return Collections.emptyList();
  }

  /**
   * A graph starts to be materialized; the result is the materialize context of its islands.
   */
  public abstract Object materializationStarted(Graph<?, ?> graph, Materializer materializer);

  /**
   * Every island of the graph is ready.
   */
  public abstract void materializationCompleted(Object materializeContext);

  /**
   * A stage logic was created; async is true for the logics that carry elements across an async boundary.
   */
  public abstract StageMetadata stageCreated(GraphStageLogic logic, Attributes attributes, boolean async, Object materializeContext);

  /**
   * Both ends of a connection are known: outStage pushes into it and inStage pulls from it.
   */
  public abstract ConnectionMetadata connectionCreated(GraphInterpreter.Connection connection, StageMetadata outStage, StageMetadata inStage, Object materializeContext);

  /**
   * The interpreter started the stage.
   */
  public abstract void stageStarted(StageMetadata stage);

  /**
   * The stage fails itself.
   */
  public abstract void stageFailed(StageMetadata stage, Throwable cause);

  /**
   * The interpreter finalized the stage.
   */
  public abstract void stageFinished(StageMetadata stage);

  /**
   * The running stage created an async callback.
   */
  public abstract void asyncCallbackCreated(StageMetadata stage);

  /**
   * The in-stage pulls; the result is the pull context of the connection.
   */
  public abstract Object pullSignaled(ConnectionMetadata connection);

  /**
   * The out-stage pushes; the result is the push context of the connection.
   */
  public abstract Object pushSignaled(ConnectionMetadata connection, Object element);

  /**
   * The in-stage grabbed the pushed element.
   */
  public abstract void elementGrabbed(ConnectionMetadata connection, Object element, Object pushContext);

  /**
   * The out-stage completes the connection; the result is its complete context.
   */
  public abstract Object completeSignaled(ConnectionMetadata connection);

  /**
   * The out-stage fails the connection; the result is its fail context.
   */
  public abstract Object failSignaled(ConnectionMetadata connection, Throwable cause);

  /**
   * The in-stage cancels the connection; the result is its cancel context.
   */
  public abstract Object cancelSignaled(ConnectionMetadata connection, Throwable cause);

  /**
   * The out-stage's onPull starts.
   */
  public abstract Object onPullStarted(ConnectionMetadata connection, Object pullContext);

  /**
   * The out-stage's onPull returned.
   */
  public abstract void onPullCompleted(ConnectionMetadata connection, Object context);

  /**
   * The in-stage's onPush starts.
   */
  public abstract Object onPushStarted(ConnectionMetadata connection, Object pushContext);

  /**
   * The in-stage's onPush returned.
   */
  public abstract void onPushCompleted(ConnectionMetadata connection, Object context);

  /**
   * The in-stage's onUpstreamFinish starts.
   */
  public abstract Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object completeContext);

  /**
   * The in-stage's onUpstreamFinish returned.
   */
  public abstract void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object context);

  /**
   * The in-stage's onUpstreamFailure starts.
   */
  public abstract Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable cause, Object failContext);

  /**
   * The in-stage's onUpstreamFailure returned.
   */
  public abstract void onUpstreamFailureCompleted(GraphInterpreter.Connection connection, Throwable cause, Object context);

  /**
   * The out-stage's onDownstreamFinish starts; cause is null where the handler takes none.
   */
  public abstract Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Throwable cause, Object cancelContext);

  /**
   * The out-stage's onDownstreamFinish returned.
   */
  public abstract void onDownstreamFinishCompleted(GraphInterpreter.Connection connection, Throwable cause, Object context);

  /**
   * The stage emits an element (or an iterator of elements) that waits for a pull; the result is the emit context.
   */
  public abstract Object emitCreated(StageMetadata stage, Object elements);

  /**
   * The pull that lets a waiting emit push starts.
   */
  public abstract Object emitPullStarted(StageMetadata stage, Object emitContext);

  /**
   * The pull that lets a waiting emit push returned.
   */
  public abstract void emitPullCompleted(StageMetadata stage, Object context);

  /**
   * An async callback of the stage was invoked, on the invoking thread; the result is the async input context.
   */
  public abstract Object asyncInputCreated(StageMetadata stage, Object event);

  /**
   * The interpreter starts to run the async input.
   */
  public abstract Object asyncInputStarted(StageMetadata stage, Object asyncInputContext);

  /**
   * The interpreter ran the async input.
   */
  public abstract void asyncInputCompleted(StageMetadata stage, Object context);

  /**
   * An event for an async boundary stage was created (subscribe, next, complete, error, request more, cancel); the result is the event context.
   */
  public abstract Object boundaryEventCreated(StageMetadata boundary, Object event);

  /**
   * The interpreter starts to execute the boundary event.
   */
  public abstract Object boundaryEventStarted(StageMetadata boundary, Object event, Object eventContext);

  /**
   * The interpreter executed the boundary event.
   */
  public abstract void boundaryEventCompleted(StageMetadata boundary, Object event, Object context);

  /**
   * The stage put an element in its buffer; the result is kept with the element.
   */
  public abstract Object bufferEnqueued(StageMetadata stage, Object element);

  /**
   * The stage took an element out of its buffer.
   */
  public abstract void bufferDequeued(StageMetadata stage, Object element, Object bufferContext);

  /**
   * A mapAsync stage takes the result of its oldest future out of its buffer.
   */
  public abstract void futureResultDequeued(StageMetadata stage, Try<?> result);

  /**
   * A mapAsyncUnordered stage starts to handle a completed future.
   */
  public abstract Object futureCompletedStarted(StageMetadata stage, Try<?> result);

  /**
   * A mapAsyncUnordered stage handled a completed future.
   */
  public abstract void futureCompletedCompleted(StageMetadata stage, Object context);
}
