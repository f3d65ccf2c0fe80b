/*
 * Gives every hook a do-nothing body, so a subclass overrides only the hooks it needs, as the
 * ensemble test's Member does with five of them. Hooks that start something return EMPTY_CONTEXT,
 * which is null, so the matching later hook receives null. The metadata hooks return null, so
 * every stage and connection hook receives null metadata unless stageCreated and connectionCreated
 * are overridden too.
 */
package cinnamon.instrument.akka.stream;

import akka.stream.Attributes;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import scala.util.Try;

/**
 * Base with pass-through hooks: enabled, returns EMPTY_CONTEXT for new contexts and no metadata.
 */
public abstract class EmptyAkkaStreamInstrumentation extends AkkaStreamInstrumentation {
  /**
   * Reports enabled, so a subclass counts as live unless it overrides this;
   * NoAkkaStreamInstrumentation overrides it to report false.
   */
  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public Object materializationStarted(Graph<?, ?> graph, Materializer materializer) {
    // The materialize context later passed to stageCreated, connectionCreated and
    // materializationCompleted is therefore null.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void materializationCompleted(Object materializeContext) {
  }

  @Override
  public StageMetadata stageCreated(GraphStageLogic logic, Attributes attributes, boolean async, Object materializeContext) {
    // No stage metadata, so connectionCreated gets null for both of its stages, and so does each
    // hook about this stage.
    return null;
  }

  @Override
  public ConnectionMetadata connectionCreated(GraphInterpreter.Connection connection, StageMetadata outStage, StageMetadata inStage, Object materializeContext) {
    // No connection metadata, so every signal hook on this connection receives null as its
    // connection argument.
    return null;
  }

  @Override
  public void stageStarted(StageMetadata stage) {
  }

  @Override
  public void stageFailed(StageMetadata stage, Throwable cause) {
  }

  @Override
  public void stageFinished(StageMetadata stage) {
  }

  @Override
  public void asyncCallbackCreated(StageMetadata stage) {
  }

  @Override
  public Object pullSignaled(ConnectionMetadata connection) {
    // The pull context that onPullStarted later receives is null.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object pushSignaled(ConnectionMetadata connection, Object element) {
    // Returning null here means elementGrabbed and onPushStarted both receive a null push context.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void elementGrabbed(ConnectionMetadata connection, Object element, Object pushContext) {
  }

  @Override
  public Object completeSignaled(ConnectionMetadata connection) {
    // onUpstreamFinishStarted then receives a null complete context; the ensemble test relies on
    // this when no member overrides completeSignaled.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object failSignaled(ConnectionMetadata connection, Throwable cause) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object cancelSignaled(ConnectionMetadata connection, Throwable cause) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object onPullStarted(ConnectionMetadata connection, Object pullContext) {
    // Each Started hook returns the context its Completed hook gets, so onPullCompleted receives
    // null here.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void onPullCompleted(ConnectionMetadata connection, Object context) {
  }

  @Override
  public Object onPushStarted(ConnectionMetadata connection, Object pushContext) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void onPushCompleted(ConnectionMetadata connection, Object context) {
  }

  @Override
  public Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object completeContext) {
    // onUpstreamFinishCompleted receives null as its context.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object context) {
  }

  @Override
  public Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable cause, Object failContext) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void onUpstreamFailureCompleted(GraphInterpreter.Connection connection, Throwable cause, Object context) {
  }

  @Override
  public Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Throwable cause, Object cancelContext) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void onDownstreamFinishCompleted(GraphInterpreter.Connection connection, Throwable cause, Object context) {
  }

  @Override
  public Object emitCreated(StageMetadata stage, Object elements) {
    // The emit context later given to emitPullStarted is null.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object emitPullStarted(StageMetadata stage, Object emitContext) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void emitPullCompleted(StageMetadata stage, Object context) {
  }

  @Override
  public Object asyncInputCreated(StageMetadata stage, Object event) {
    // asyncInputStarted receives null, whichever thread invoked the callback.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object asyncInputStarted(StageMetadata stage, Object asyncInputContext) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void asyncInputCompleted(StageMetadata stage, Object context) {
  }

  @Override
  public Object boundaryEventCreated(StageMetadata boundary, Object event) {
    // boundaryEventStarted receives a null event context.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object boundaryEventStarted(StageMetadata boundary, Object event, Object eventContext) {
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void boundaryEventCompleted(StageMetadata boundary, Object event, Object context) {
  }

  @Override
  public Object bufferEnqueued(StageMetadata stage, Object element) {
    // The value kept with the buffered element is null, so bufferDequeued gets a null
    // bufferContext.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void bufferDequeued(StageMetadata stage, Object element, Object bufferContext) {
  }

  @Override
  public void futureResultDequeued(StageMetadata stage, Try<?> result) {
  }

  @Override
  public Object futureCompletedStarted(StageMetadata stage, Try<?> result) {
    // futureCompletedCompleted receives null as its context.
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void futureCompletedCompleted(StageMetadata stage, Object context) {
  }
}
