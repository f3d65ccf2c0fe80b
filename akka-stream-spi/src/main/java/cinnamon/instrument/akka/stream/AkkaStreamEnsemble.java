/*
 * Sends every instrumentation callback to a sorted array of member instrumentations, starting with
 * member 0. create builds the members from the configured class names, drops the disabled ones and
 * sorts the rest by their declared dependencies. Callbacks that return a context collect one value
 * per member and pass the array through combined. Callbacks that receive a context unpack it with
 * getContexts and give member i element i. stageCreated and connectionCreated wrap metadata the
 * same way, and the metadata helpers unpack it. Every context or metadata passed back in must
 * therefore come from this same ensemble, or the indexes will not line up.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.stream.Attributes;
import akka.stream.Graph;
import akka.stream.Materializer;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.util.Try;

/**
 * Combines several enabled instrumentations into one, calling each in dependency order. Per-call
 * contexts are packed into an Object[] and metadata into a Multi*Metadata, both indexed the same
 * way as the instrumentations array.
 */
public final class AkkaStreamEnsemble extends AkkaStreamInstrumentation {

  /**
   * Reads the class names from the actor system config; disabled entries are dropped, so an empty
   * result throws DisabledException with an empty message, which the caller treats as "disabled"
   * without logging.
   */
  public static AkkaStreamInstrumentation create(ActorSystem system) throws AkkaStreamInstrumentation.DisabledException {
    // Typesafe Config's getStringList throws if the path is missing or is not a list of strings,
    // so a bad setting fails here before any member is built.
    List<String> names = system.settings().config().getStringList(AkkaStreamInstrumentation.CONFIG_PATH);
    List<AkkaStreamInstrumentation> instrumentations = new LinkedList<>();
    for (String name : names) {
      // Each configured name becomes a member in config order; that order only serves as input to
      // the sort below.
      AkkaStreamInstrumentation instr = AkkaStreamInstrumentation.create(name, system);
      // Disabled members never enter the array, so no callback reaches them.
      if (instr.isEnabled()) {
        instrumentations.add(instr);
      }
    }

    // The sort sets the index order that every loop in this class follows, so a member is called
    // after the members it depends on.
    List<AkkaStreamInstrumentation> sortedInstrumentations =
            Lists.topologicalSortByClassName(instrumentations, AkkaStreamInstrumentation::dependencies);

    if (sortedInstrumentations.isEmpty()) {
      throw new AkkaStreamInstrumentation.DisabledException("");
    } else if (sortedInstrumentations.size() == 1) {
      // A single survivor is returned unwrapped, so its contexts and metadata are not packed.
      return sortedInstrumentations.get(0);
    } else {
      // With three enabled members, for example, the ensemble has length 3, and each context it
      // returns is either EMPTY_CONTEXT or a three-element array.
      return new AkkaStreamEnsemble(sortedInstrumentations);
    }
  }

  /**
   * The stage metadata of each member, by position.
   */
  public static final class MultiStageMetadata implements StageMetadata {
    /**
     * Element i belongs to instrumentations[i]; the array is kept as passed in.
     */
    private final StageMetadata[] metadata;

    public MultiStageMetadata(StageMetadata[] metadata) {
      this.metadata = metadata;
    }

    public StageMetadata get(int index) {
      return metadata[index];
    }
  }

  /**
   * The connection metadata of each member, by position.
   */
  public static final class MultiConnectionMetadata implements ConnectionMetadata {
    private final ConnectionMetadata[] metadata;

    public MultiConnectionMetadata(ConnectionMetadata[] metadata) {
      this.metadata = metadata;
    }

    public ConnectionMetadata get(int index) {
      return metadata[index];
    }
  }

  /**
   * The sorted members. Index i matches element i of every context array and of every
   * Multi*Metadata built here.
   */
  private final AkkaStreamInstrumentation[] instrumentations;
  private final int length;
  /**
   * Shared all-EMPTY_CONTEXT array handed out when a combined context is EMPTY_CONTEXT; callers
   * must not write into it.
   */
  private final Object[] emptyContexts;

  /**
   * The list is copied into an array of the same size. An empty list gives length 0: every loop
   * then does nothing and combined returns EMPTY_CONTEXT.
   */
  public AkkaStreamEnsemble(List<AkkaStreamInstrumentation> instrumentations) {
    this.length = instrumentations.size();
    this.instrumentations = new AkkaStreamInstrumentation[length];
    instrumentations.toArray(this.instrumentations);
    this.emptyContexts = new Object[length];
    Arrays.fill(this.emptyContexts, AkkaStreamInstrumentation.EMPTY_CONTEXT);
  }

  /**
   * Returns the ensemble itself if it matches, otherwise the first member in sorted order that
   * matches, or null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T access(Class<T> cls) {
    // This check comes first, so asking for AkkaStreamEnsemble or any of its supertypes returns
    // the ensemble rather than a member.
    if (cls.isInstance(this))
      return (T) this;

    for (int i = 0; i < length; i++) {
      // The member's own access decides whether it matches; the member's class is not tested here.
      T instr = instrumentations[i].access(cls);
      if (instr != null)
        return instr;
    }
    return null;
  }

  @Override
  public boolean isEnabled() {
    // Only built from members that reported enabled, so the ensemble is always enabled.
    return true;
  }

  @Override
  public Object materializationStarted(Graph<?, ?> graph, Materializer materializer) {
    // Member i's context goes into slot i, and the array then passes through combined.
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].materializationStarted(graph, materializer);
    return combined(result);
  }

  @Override
  public void materializationCompleted(Object materializeContext) {
    // materializeContext must be the value materializationStarted returned, so that each member
    // gets back its own context.
    Object[] materializeContexts = getContexts(materializeContext);
    for (int i = 0; i < length; i++)
      instrumentations[i].materializationCompleted(materializeContexts[i]);
  }

  @Override
  public StageMetadata stageCreated(GraphStageLogic logic, Attributes attributes, boolean async, Object materializeContext) {
    // Unlike the context callbacks, this always returns a new MultiStageMetadata, even when every
    // member returns null.
    Object[] materializeContexts = getContexts(materializeContext);
    StageMetadata[] result = new StageMetadata[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].stageCreated(logic, attributes, async, materializeContexts[i]);
    return new MultiStageMetadata(result);
  }

  @Override
  public ConnectionMetadata connectionCreated(GraphInterpreter.Connection connection, StageMetadata outStage, StageMetadata inStage, Object materializeContext) {
    Object[] materializeContexts = getContexts(materializeContext);
    ConnectionMetadata[] result = new ConnectionMetadata[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].connectionCreated(connection, metadata(outStage, i), metadata(inStage, i), materializeContexts[i]);
    return new MultiConnectionMetadata(result);
  }

  @Override
  public void stageStarted(StageMetadata stage) {
    // Members are called one after another with no catch, so a member that throws keeps the later
    // members from seeing this event.
    for (int i = 0; i < length; i++)
      instrumentations[i].stageStarted(metadata(stage, i));
  }

  @Override
  public void stageFailed(StageMetadata stage, Throwable cause) {
    for (int i = 0; i < length; i++)
      instrumentations[i].stageFailed(metadata(stage, i), cause);
  }

  @Override
  public void stageFinished(StageMetadata stage) {
    for (int i = 0; i < length; i++)
      instrumentations[i].stageFinished(metadata(stage, i));
  }

  @Override
  public void asyncCallbackCreated(StageMetadata stage) {
    for (int i = 0; i < length; i++)
      instrumentations[i].asyncCallbackCreated(metadata(stage, i));
  }

  @Override
  public Object pullSignaled(ConnectionMetadata connection) {
    Object[] result = new Object[length];
    // GraphStageLogic.aroundPull stores this combined value on the connection, and it comes back
    // here through onPullStarted.
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].pullSignaled(metadata(connection, i));
    return combined(result);
  }

  @Override
  public Object pushSignaled(ConnectionMetadata connection, Object element) {
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].pushSignaled(metadata(connection, i), element);
    return combined(result);
  }

  @Override
  public void elementGrabbed(ConnectionMetadata connection, Object element, Object pushContext) {
    // pushContext is the combined value pushSignaled returned; getContexts splits it back into one
    // context per member.
    Object[] pushContexts = getContexts(pushContext);
    for (int i = 0; i < length; i++)
      instrumentations[i].elementGrabbed(metadata(connection, i), element, pushContexts[i]);
  }

  @Override
  public Object completeSignaled(ConnectionMetadata connection) {
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].completeSignaled(metadata(connection, i));
    return combined(result);
  }

  @Override
  public Object failSignaled(ConnectionMetadata connection, Throwable cause) {
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].failSignaled(metadata(connection, i), cause);
    return combined(result);
  }

  @Override
  public Object cancelSignaled(ConnectionMetadata connection, Throwable cause) {
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].cancelSignaled(metadata(connection, i), cause);
    return combined(result);
  }

  @Override
  public Object onPullStarted(ConnectionMetadata connection, Object pullContext) {
    // The returned value is a new combined context for onPullCompleted; it is not the pull context
    // passed in.
    Object[] pullContexts = getContexts(pullContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].onPullStarted(metadata(connection, i), pullContexts[i]);
    return combined(result);
  }

  @Override
  public void onPullCompleted(ConnectionMetadata connection, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].onPullCompleted(metadata(connection, i), contexts[i]);
  }

  @Override
  public Object onPushStarted(ConnectionMetadata connection, Object pushContext) {
    Object[] pushContexts = getContexts(pushContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].onPushStarted(metadata(connection, i), pushContexts[i]);
    return combined(result);
  }

  @Override
  public void onPushCompleted(ConnectionMetadata connection, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].onPushCompleted(metadata(connection, i), contexts[i]);
  }

  @Override
  public Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object completeContext) {
    // The finish, failure and cancel handlers pass the raw Connection to each member instead of
    // unpacked connection metadata.
    Object[] completeContexts = getContexts(completeContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].onUpstreamFinishStarted(connection, completeContexts[i]);
    return combined(result);
  }

  @Override
  public void onUpstreamFinishCompleted(GraphInterpreter.Connection connection, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].onUpstreamFinishCompleted(connection, contexts[i]);
  }

  @Override
  public Object onUpstreamFailureStarted(GraphInterpreter.Connection connection, Throwable cause, Object failContext) {
    Object[] failContexts = getContexts(failContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].onUpstreamFailureStarted(connection, cause, failContexts[i]);
    return combined(result);
  }

  @Override
  public void onUpstreamFailureCompleted(GraphInterpreter.Connection connection, Throwable cause, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].onUpstreamFailureCompleted(connection, cause, contexts[i]);
  }

  @Override
  public Object onDownstreamFinishStarted(GraphInterpreter.Connection connection, Throwable cause, Object cancelContext) {
    Object[] cancelContexts = getContexts(cancelContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].onDownstreamFinishStarted(connection, cause, cancelContexts[i]);
    return combined(result);
  }

  @Override
  public void onDownstreamFinishCompleted(GraphInterpreter.Connection connection, Throwable cause, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].onDownstreamFinishCompleted(connection, cause, contexts[i]);
  }

  @Override
  public Object emitCreated(StageMetadata stage, Object elements) {
    // elements goes unchanged to every member; the emit handler supplies it as either a single
    // element or an iterator.
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].emitCreated(metadata(stage, i), elements);
    return combined(result);
  }

  @Override
  public Object emitPullStarted(StageMetadata stage, Object emitContext) {
    Object[] emitContexts = getContexts(emitContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].emitPullStarted(metadata(stage, i), emitContexts[i]);
    return combined(result);
  }

  @Override
  public void emitPullCompleted(StageMetadata stage, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].emitPullCompleted(metadata(stage, i), contexts[i]);
  }

  @Override
  public Object asyncInputCreated(StageMetadata stage, Object event) {
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].asyncInputCreated(metadata(stage, i), event);
    return combined(result);
  }

  @Override
  public Object asyncInputStarted(StageMetadata stage, Object asyncInputContext) {
    Object[] asyncInputContexts = getContexts(asyncInputContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].asyncInputStarted(metadata(stage, i), asyncInputContexts[i]);
    return combined(result);
  }

  @Override
  public void asyncInputCompleted(StageMetadata stage, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].asyncInputCompleted(metadata(stage, i), contexts[i]);
  }

  @Override
  public Object boundaryEventCreated(StageMetadata boundary, Object event) {
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].boundaryEventCreated(metadata(boundary, i), event);
    return combined(result);
  }

  @Override
  public Object boundaryEventStarted(StageMetadata boundary, Object event, Object eventContext) {
    Object[] eventContexts = getContexts(eventContext);
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].boundaryEventStarted(metadata(boundary, i), event, eventContexts[i]);
    return combined(result);
  }

  @Override
  public void boundaryEventCompleted(StageMetadata boundary, Object event, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].boundaryEventCompleted(metadata(boundary, i), event, contexts[i]);
  }

  @Override
  public Object bufferEnqueued(StageMetadata stage, Object element) {
    Object[] result = new Object[length];
    for (int i = 0; i < length; i++)
      result[i] = instrumentations[i].bufferEnqueued(metadata(stage, i), element);
    return combined(result);
  }

  @Override
  public void bufferDequeued(StageMetadata stage, Object element, Object bufferContext) {
    Object[] bufferContexts = getContexts(bufferContext);
    for (int i = 0; i < length; i++)
      instrumentations[i].bufferDequeued(metadata(stage, i), element, bufferContexts[i]);
  }

  @Override
  public void futureResultDequeued(StageMetadata stage, Try<?> result) {
    // This callback produces and takes no context, so nothing is packed or unpacked.
    for (int i = 0; i < length; i++)
      instrumentations[i].futureResultDequeued(metadata(stage, i), result);
  }

  @Override
  public Object futureCompletedStarted(StageMetadata stage, Try<?> result) {
    // futureCompletedCompleted later unpacks this value with getContexts.
    Object[] contexts = new Object[length];
    for (int i = 0; i < length; i++)
      contexts[i] = instrumentations[i].futureCompletedStarted(metadata(stage, i), result);
    return combined(contexts);
  }

  @Override
  public void futureCompletedCompleted(StageMetadata stage, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].futureCompletedCompleted(metadata(stage, i), contexts[i]);
  }

  /**
   * When every member returns EMPTY_CONTEXT the caller gets EMPTY_CONTEXT instead of an array of
   * nulls; getContexts maps it back to emptyContexts.
   */
  private Object combined(Object[] contexts) {
    // Take two members: [EMPTY_CONTEXT, EMPTY_CONTEXT] returns EMPTY_CONTEXT, while
    // [EMPTY_CONTEXT, c] returns the array itself. The test compares references, so only the
    // EMPTY_CONTEXT instance itself counts as empty.
    for (Object context : contexts) {
      if (context != AkkaStreamInstrumentation.EMPTY_CONTEXT)
        return contexts;
    }
    return AkkaStreamInstrumentation.EMPTY_CONTEXT;
  }

  /**
   * Any non-EMPTY_CONTEXT value must be an Object[] of length built by this ensemble; anything
   * else fails the cast.
   */
  private Object[] getContexts(Object context) {
    // With length 2 this branch returns [EMPTY_CONTEXT, EMPTY_CONTEXT]. Every member then gets
    // back exactly what it returned, since combined produces EMPTY_CONTEXT only when all members
    // did.
    if (context == AkkaStreamInstrumentation.EMPTY_CONTEXT)
      return emptyContexts;
    else
      return (Object[]) context;
  }

  /**
   * A member's part of metadata built by this ensemble; null (a stage or connection that was not
   * reported) stays null.
   */
  private static StageMetadata metadata(StageMetadata metadata, int index) {
    // Non-null metadata that is not a MultiStageMetadata fails the cast with ClassCastException,
    // and index must be below the length of the wrapped array.
    return metadata == null ? null : ((MultiStageMetadata) metadata).get(index);
  }

  private static ConnectionMetadata metadata(ConnectionMetadata metadata, int index) {
    // The same rule applies to connection metadata: a non-null value must be a
    // MultiConnectionMetadata that connectionCreated built.
    return metadata == null ? null : ((MultiConnectionMetadata) metadata).get(index);
  }
}
