package akka.stream.stage;

import akka.stream.Attributes;
import akka.stream.Inlet;
import akka.stream.Materializer;
import akka.stream.Outlet;
import akka.stream.impl.fusing.GraphInterpreter;
import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.akka.stream.ConnectionMetadata;
import cinnamon.instrument.akka.stream.StageMetadata;
import scala.Function1;
import scala.collection.Iterator;

/**
 * Template of GraphStageLogic: the stage's metadata and async flag, and wrappers that report the
 * signals the stage sends (pull, push, failStage), the elements it grabs and the async callbacks it
 * creates while running. The push and pull contexts are kept on the port's connection for the
 * stage that receives the signal. The nested classes are the templates of the emit handlers.
 */
public abstract class GraphStageLogic {

  Object cnmMetadata;
  boolean cnmIsAsync;

  public Object cnmMetadata() {
    return cnmMetadata;
  }

  public void cnmMetadata_$eq(Object metadata) {
    cnmMetadata = metadata;
  }

  public boolean cnmIsAsync() {
    return cnmIsAsync;
  }

  public void cnmIsAsync_$eq(boolean isAsync) {
    cnmIsAsync = isAsync;
  }

  final void aroundPull(Inlet<?> in) {
    GraphInterpreter interpreter = _interpreter;
    if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
      GraphInterpreter.Connection connection = portToConn()[in.id()];
      connection.cnmPullContext_$eq(interpreter.materializer().cnmInstrumentation()
          .pullSignaled((ConnectionMetadata) connection.cnmMetadata()));
    }
    OriginalMethod.callVoid();
  }

  final void aroundPush(Outlet<?> out, Object elem) {
    GraphInterpreter interpreter = _interpreter;
    if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
      GraphInterpreter.Connection connection = portToConn()[inCount() + out.id()];
      connection.cnmPushContext_$eq(interpreter.materializer().cnmInstrumentation()
          .pushSignaled((ConnectionMetadata) connection.cnmMetadata(), elem));
    }
    OriginalMethod.callVoid();
  }

  final Object aroundGrab(Inlet<?> in) {
    Object elem = OriginalMethod.call();
    GraphInterpreter interpreter = _interpreter;
    if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
      GraphInterpreter.Connection connection = portToConn()[in.id()];
      interpreter.materializer().cnmInstrumentation()
          .elementGrabbed((ConnectionMetadata) connection.cnmMetadata(), elem, connection.cnmPushContext());
    }
    return elem;
  }

  final void aroundFailStage(Throwable ex) {
    GraphInterpreter interpreter = _interpreter;
    if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
      interpreter.materializer().cnmInstrumentation().stageFailed((StageMetadata) cnmMetadata(), ex);
    }
    OriginalMethod.callVoid();
  }

  /**
   * Only callbacks created while the stage runs are reported: one created in the logic's
   * constructor has no interpreter, and so no materializer, yet.
   */
  final AsyncCallback<?> aroundGetAsyncCallback(Function1<?, ?> handler) {
    AsyncCallback<?> callback = OriginalMethod.callTyped();
    GraphInterpreter interpreter = _interpreter;
    if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
      interpreter.materializer().cnmInstrumentation().asyncCallbackCreated((StageMetadata) cnmMetadata());
    }
    return callback;
  }

  // Host members (not copied)

  private GraphInterpreter _interpreter;

  public GraphInterpreter interpreter() {
    return _interpreter;
  }

  public GraphInterpreter.Connection[] portToConn() {
    return null;
  }

  public int inCount() {
    return 0;
  }

  public Attributes attributes() {
    return null;
  }

  /**
   * Template of the handler that emits one element on the next pull: the emit is reported when
   * the handler is created, and the pull that pushes it is reported with the emit's context.
   */
  public static class EmittingSingle {

    private Object cnmContext;

    public Object cnmContext() {
      return cnmContext;
    }

    public void cnmContext_$eq(Object context) {
      cnmContext = context;
    }

    /** Inserted at the end of the constructor. */
    public void cnmInitializeContext() {
      Materializer materializer = akka$stream$stage$GraphStageLogic$EmittingSingle$$$outer().interpreter().materializer();
      if (materializer.cnmHasInstrumentation()) {
        cnmContext_$eq(materializer.cnmInstrumentation()
            .emitCreated((StageMetadata) akka$stream$stage$GraphStageLogic$EmittingSingle$$$outer().cnmMetadata(), elem));
      }
    }

    public void aroundOnPull() {
      Materializer materializer = akka$stream$stage$GraphStageLogic$EmittingSingle$$$outer().interpreter().materializer();
      if (materializer.cnmHasInstrumentation()) {
        StageMetadata stage = (StageMetadata) akka$stream$stage$GraphStageLogic$EmittingSingle$$$outer().cnmMetadata();
        Object context = materializer.cnmInstrumentation().emitPullStarted(stage, cnmContext());
        try {
          OriginalMethod.callVoid();
        } finally {
          materializer.cnmInstrumentation().emitPullCompleted(stage, context);
        }
      } else {
        OriginalMethod.callVoid();
      }
    }

    // Host members (not copied)

    private Object elem;

    public GraphStageLogic akka$stream$stage$GraphStageLogic$EmittingSingle$$$outer() {
      return null;
    }
  }

  /**
   * Template of the handler that emits the elements of an iterator on the following pulls; the
   * iterator is reported as the emitted elements.
   */
  public static class EmittingIterator {

    private Object cnmContext;

    public Object cnmContext() {
      return cnmContext;
    }

    public void cnmContext_$eq(Object context) {
      cnmContext = context;
    }

    /** Inserted at the end of the constructor. */
    public void cnmInitializeContext() {
      Materializer materializer = akka$stream$stage$GraphStageLogic$EmittingIterator$$$outer().interpreter().materializer();
      if (materializer.cnmHasInstrumentation()) {
        cnmContext_$eq(materializer.cnmInstrumentation()
            .emitCreated((StageMetadata) akka$stream$stage$GraphStageLogic$EmittingIterator$$$outer().cnmMetadata(), elems));
      }
    }

    public void aroundOnPull() {
      Materializer materializer = akka$stream$stage$GraphStageLogic$EmittingIterator$$$outer().interpreter().materializer();
      if (materializer.cnmHasInstrumentation()) {
        StageMetadata stage = (StageMetadata) akka$stream$stage$GraphStageLogic$EmittingIterator$$$outer().cnmMetadata();
        Object context = materializer.cnmInstrumentation().emitPullStarted(stage, cnmContext());
        try {
          OriginalMethod.callVoid();
        } finally {
          materializer.cnmInstrumentation().emitPullCompleted(stage, context);
        }
      } else {
        OriginalMethod.callVoid();
      }
    }

    // Host members (not copied)

    private Iterator<?> elems;

    public GraphStageLogic akka$stream$stage$GraphStageLogic$EmittingIterator$$$outer() {
      return null;
    }
  }
}
