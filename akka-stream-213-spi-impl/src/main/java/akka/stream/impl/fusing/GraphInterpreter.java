/*
 * Reports interpreter events to the materializer's instrumentation, but only when the materializer
 * reports cnmHasInstrumentation. Stage start is reported after the original init, and stage finish
 * after the original finalize. Before a complete, fail or cancel signal runs, its context is
 * stored on the Connection. Pull and push processing are wrapped in started and completed calls.
 * Those calls use the context that GraphStageLogic's aroundPull or aroundPush stored on the same
 * Connection, so the signal must be recorded there first.
 */
package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.stage.GraphStageLogic;
import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.ConnectionMetadata;
import cinnamon.instrument.akka.stream.StageMetadata;

/**
 * Template of GraphInterpreter: wrappers that report the stages it starts and finalizes, keep the
 * complete, fail and cancel contexts on the connection for FinishSignals, and report the onPull and
 * onPush that it runs with the contexts the sending stage left on the connection. Connection is the
 * template of the fields each connection gets.
 */
public final class GraphInterpreter {

  /**
   * The original init runs first, so stages are reported as started only after it returns
   * normally. There is one stageStarted call per logic, in logics() order.
   */
  void aroundInit(Materializer subMat) {
    OriginalMethod.callVoid();
    if (materializer().cnmHasInstrumentation()) {
      AkkaStreamInstrumentation instrumentation = materializer().cnmInstrumentation();
      for (GraphStageLogic logic : logics()) {
        instrumentation.stageStarted((StageMetadata) logic.cnmMetadata());
      }
    }
  }

  void aroundProcessPull(Connection connection) {
    if (materializer().cnmHasInstrumentation()) {
      AkkaStreamInstrumentation instrumentation = materializer().cnmInstrumentation();
      ConnectionMetadata metadata = (ConnectionMetadata) connection.cnmMetadata();
      // The pull context read here is the value pullSignaled returned in
      // GraphStageLogic.aroundPull for this connection. The value onPullStarted returns goes only
      // to onPullCompleted.
      Object context = instrumentation.onPullStarted(metadata, connection.cnmPullContext());
      try {
        // The finally block runs onPullCompleted even when the handler throws, so every started
        // call has a matching completed call.
        OriginalMethod.callVoid();
      } finally {
        instrumentation.onPullCompleted(metadata, context);
      }
    } else {
      OriginalMethod.callVoid();
    }
  }

  void aroundProcessPush(Connection connection) {
    if (materializer().cnmHasInstrumentation()) {
      AkkaStreamInstrumentation instrumentation = materializer().cnmInstrumentation();
      ConnectionMetadata metadata = (ConnectionMetadata) connection.cnmMetadata();
      // This is the same wrapping as for pull, using the context pushSignaled left here in
      // GraphStageLogic.aroundPush. aroundGrab reads that same push context.
      Object context = instrumentation.onPushStarted(metadata, connection.cnmPushContext());
      try {
        OriginalMethod.callVoid();
      } finally {
        instrumentation.onPushCompleted(metadata, context);
      }
    } else {
      OriginalMethod.callVoid();
    }
  }

  void aroundComplete(Connection connection) {
    if (materializer().cnmHasInstrumentation()) {
      // The context is stored before the original call, so it is already on the connection while
      // the completion is handled.
      connection.cnmCompleteContext_$eq(materializer().cnmInstrumentation()
          .completeSignaled((ConnectionMetadata) connection.cnmMetadata()));
    }
    OriginalMethod.callVoid();
  }

  void aroundFail(Connection connection, Throwable ex) {
    if (materializer().cnmHasInstrumentation()) {
      // This works like completion, with the failure passed on to failSignaled.
      connection.cnmFailContext_$eq(materializer().cnmInstrumentation()
          .failSignaled((ConnectionMetadata) connection.cnmMetadata(), ex));
    }
    OriginalMethod.callVoid();
  }

  void aroundCancel(Connection connection, Throwable cause) {
    if (materializer().cnmHasInstrumentation()) {
      connection.cnmCancelContext_$eq(materializer().cnmInstrumentation()
          .cancelSignaled((ConnectionMetadata) connection.cnmMetadata(), cause));
    }
    OriginalMethod.callVoid();
  }

  void aroundFinalizeStage(GraphStageLogic logic) {
    // A finalize that throws skips stageFinished for that logic, because the report comes after
    // the original call.
    OriginalMethod.callVoid();
    if (materializer().cnmHasInstrumentation()) {
      materializer().cnmInstrumentation().stageFinished((StageMetadata) logic.cnmMetadata());
    }
  }

  // Host members (not copied)

  public Materializer materializer() {
    return null;
  }

  public GraphStageLogic[] logics() {
    return null;
  }

  public GraphStageLogic activeStage() {
    return null;
  }

  /**
   * Template of the metadata and of the signal contexts that each connection carries from the
   * stage that sends a signal to the one that handles it.
   */
  public static final class Connection {

    /**
     * Each wrapper casts this to ConnectionMetadata, and a null value is passed on as null.
     */
    Object cnmMetadata;
    /**
     * Each context field keeps only the latest value; a new signal of the same kind on this
     * connection replaces it.
     */
    Object cnmPullContext;
    Object cnmPushContext;
    Object cnmCompleteContext;
    Object cnmFailContext;
    Object cnmCancelContext;

    public Object cnmMetadata() {
      return cnmMetadata;
    }

    /**
     * The name follows the Scala setter form (name_$eq) that the wrappers call.
     */
    public void cnmMetadata_$eq(Object metadata) {
      cnmMetadata = metadata;
    }

    public Object cnmPullContext() {
      return cnmPullContext;
    }

    public void cnmPullContext_$eq(Object context) {
      cnmPullContext = context;
    }

    public Object cnmPushContext() {
      return cnmPushContext;
    }

    public void cnmPushContext_$eq(Object context) {
      cnmPushContext = context;
    }

    public Object cnmCompleteContext() {
      return cnmCompleteContext;
    }

    public void cnmCompleteContext_$eq(Object context) {
      cnmCompleteContext = context;
    }

    public Object cnmFailContext() {
      return cnmFailContext;
    }

    public void cnmFailContext_$eq(Object context) {
      cnmFailContext = context;
    }

    public Object cnmCancelContext() {
      return cnmCancelContext;
    }

    public void cnmCancelContext_$eq(Object context) {
      cnmCancelContext = context;
    }

    // Host members (not copied)

    public GraphStageLogic inOwner() {
      return null;
    }

    public GraphStageLogic outOwner() {
      return null;
    }
  }
}
