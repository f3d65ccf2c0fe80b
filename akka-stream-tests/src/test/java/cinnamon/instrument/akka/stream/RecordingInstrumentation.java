/*
 * Turns each instrumentation hook into a text line in the shared EVENTS list, so a test can
 * compare the order of hooks against expected text. Hooks that hand out a context return a string
 * describing that context. Some of these strings are recorded at once, while the signal hooks
 * (pull, push, complete, fail, cancel, emit, async input, boundary event, buffer enqueue) only
 * return theirs. Those strings appear later, in brackets, inside the line of the hook that
 * consumes the context, so each line shows which earlier hook produced its context.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.stream.Attributes;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;
import scala.util.Try;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the hooks it gets as lines, with the metadata and contexts it handed out: a stage is
 * named by its attributes, a connection by its two stages, a context by the hook that made it.
 */
public final class RecordingInstrumentation extends EmptyAkkaStreamInstrumentation {

  /**
   * Static, so every instance made by create writes to one list. Appends lock the list itself, so
   * a reader needs the same lock for a consistent view. Nothing here clears it.
   */
  static final List<String> EVENTS = new ArrayList<>();

  /**
   * The actor system is not used.
   */
  public static AkkaStreamInstrumentation create(ActorSystem system) {
    return new RecordingInstrumentation();
  }

  static final class Stage implements StageMetadata {
    final String name;

    Stage(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  static final class Connection implements ConnectionMetadata {
    final String name;

    Connection(StageMetadata out, StageMetadata in) {
      // Built from the two stages' toString: stages named a and b give "a->b".
      this.name = out + "->" + in;
    }

    public String toString() {
      return name;
    }
  }

  /**
   * Returns its argument so a hook can log a line and hand the same text back as its context.
   */
  private static String record(String event) {
    synchronized (EVENTS) {
      EVENTS.add(event);
    }
    return event;
  }

  @Override
  public Object materializationStarted(Graph<?, ?> graph, Materializer materializer) {
    // The returned line becomes the materialize context, so later stage lines end with
    // "[materialize ...]".
    return record("materialize " + graph.shape());
  }

  @Override
  public void materializationCompleted(Object materializeContext) {
    record("materialized [" + materializeContext + "]");
  }

  @Override
  public StageMetadata stageCreated(GraphStageLogic logic, Attributes attributes, boolean async, Object materializeContext) {
    // A stage without a Name attribute is named "?".
    Stage stage = new Stage(attributes.getAttribute(Attributes.Name.class).map(Attributes.Name::n).orElse("?"));
    record("stage " + stage + " async=" + async + " [" + materializeContext + "]");
    return stage;
  }

  @Override
  public ConnectionMetadata connectionCreated(GraphInterpreter.Connection connection, StageMetadata outStage, StageMetadata inStage, Object materializeContext) {
    // Not recorded; a connection shows up only through the contexts of signals on it.
    return new Connection(outStage, inStage);
  }

  @Override
  public void stageStarted(StageMetadata stage) {
    record("started " + stage);
  }

  @Override
  public void stageFinished(StageMetadata stage) {
    record("finalized " + stage);
  }

  @Override
  public void stageFailed(StageMetadata stage, Throwable cause) {
    record("failStage " + stage + " " + cause.getMessage());
  }

  @Override
  public void asyncCallbackCreated(StageMetadata stage) {
    record("asyncCallback " + stage);
  }

  @Override
  public Object pullSignaled(ConnectionMetadata connection) {
    // Returned but not recorded. For example, a push of 1 from a to b returns "push a->b 1", and
    // elementGrabbed then records "grab [push a->b 1]".
    return "pull " + connection;
  }

  @Override
  public Object pushSignaled(ConnectionMetadata connection, Object element) {
    return "push " + connection + " " + element;
  }

  @Override
  public void elementGrabbed(ConnectionMetadata connection, Object element, Object pushContext) {
    record("grab [" + pushContext + "]");
  }

  @Override
  public Object onPullStarted(ConnectionMetadata connection, Object pullContext) {
    return record("onPull [" + pullContext + "]");
  }

  @Override
  public Object onPushStarted(ConnectionMetadata connection, Object pushContext) {
    return record("onPush [" + pushContext + "]");
  }

  @Override
  public Object completeSignaled(ConnectionMetadata connection) {
    return "complete " + connection;
  }

  @Override
  public Object failSignaled(ConnectionMetadata connection, Throwable cause) {
    return "fail " + connection + " " + cause.getMessage();
  }

  @Override
  public Object cancelSignaled(ConnectionMetadata connection, Throwable cause) {
    // Unlike failSignaled, the cause is left out of the context.
    return "cancel " + connection;
  }

  @Override
  public Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object completeContext) {
    return record("onUpstreamFinish [" + completeContext + "]");
  }

  @Override
  public void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object context) {
    record("finished [" + context + "]");
  }

  @Override
  public Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable cause, Object failContext) {
    return record("onUpstreamFailure " + cause.getMessage() + " [" + failContext + "]");
  }

  @Override
  public Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Throwable cause, Object cancelContext) {
    // Uses the cause's simple class name rather than its message.
    return record("onDownstreamFinish " + cause.getClass().getSimpleName() + " [" + cancelContext + "]");
  }

  @Override
  public Object emitCreated(StageMetadata stage, Object elements) {
    // Any Scala iterator is shown as "iterator", so the line does not depend on the iterator's
    // toString.
    return "emit " + stage + " " + (elements instanceof scala.collection.Iterator ? "iterator" : elements);
  }

  @Override
  public Object emitPullStarted(StageMetadata stage, Object emitContext) {
    return record("emitPull [" + emitContext + "]");
  }

  @Override
  public Object asyncInputCreated(StageMetadata stage, Object event) {
    return "asyncInput " + stage + " " + event;
  }

  @Override
  public Object asyncInputStarted(StageMetadata stage, Object asyncInputContext) {
    return record("runAsyncInput [" + asyncInputContext + "]");
  }

  @Override
  public Object boundaryEventCreated(StageMetadata boundary, Object event) {
    // The event is named by its simple class name, followed by the boundary stage.
    return event.getClass().getSimpleName() + " " + boundary;
  }

  @Override
  public Object boundaryEventStarted(StageMetadata boundary, Object event, Object eventContext) {
    return record("boundaryEvent [" + eventContext + "]");
  }

  @Override
  public Object bufferEnqueued(StageMetadata stage, Object element) {
    return "enqueued " + stage;
  }

  @Override
  public void bufferDequeued(StageMetadata stage, Object element, Object bufferContext) {
    record("dequeued [" + bufferContext + "]");
  }

  @Override
  public void futureResultDequeued(StageMetadata stage, Try<?> result) {
    // The result prints through Try's toString, for example Success(1).
    record("futureResult " + stage + " " + result);
  }

  @Override
  public Object futureCompletedStarted(StageMetadata stage, Try<?> result) {
    return record("futureCompleted " + stage + " " + result);
  }
}
