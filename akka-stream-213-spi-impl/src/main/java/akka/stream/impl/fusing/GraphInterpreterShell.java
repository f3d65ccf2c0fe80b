package akka.stream.impl.fusing;

import akka.stream.impl.ExtendedActorMaterializer;
import akka.stream.stage.GraphStageLogic;
import cinnamon.instrument.akka.stream.StageMetadata;

/**
 * Holds the template of AsyncInput, the event that runs an async callback's handler in the
 * stage's interpreter.
 */
public final class GraphInterpreterShell {

  // Host member (not copied)

  public ExtendedActorMaterializer mat() {
    return null;
  }

  /**
   * The async input is reported on the thread that invokes the callback; the handler's run is
   * reported with that context. The before and after parts are inserted around the call that runs
   * the handler, so they use no local variable.
   */
  public static final class AsyncInput {

    private Object cnmContext;
    private Object cnmStartedContext;

    public Object cnmContext() {
      return cnmContext;
    }

    public void cnmContext_$eq(Object context) {
      cnmContext = context;
    }

    public Object cnmStartedContext() {
      return cnmStartedContext;
    }

    public void cnmStartedContext_$eq(Object context) {
      cnmStartedContext = context;
    }

    /** Inserted at the end of the constructor. */
    public void cnmInitializeContext() {
      if (shell().mat().cnmHasInstrumentation()) {
        cnmContext_$eq(shell().mat().cnmInstrumentation().asyncInputCreated((StageMetadata) logic().cnmMetadata(), evt()));
      }
    }

    public void beforeRunAsyncInput() {
      if (shell().mat().cnmHasInstrumentation()) {
        cnmStartedContext_$eq(shell().mat().cnmInstrumentation().asyncInputStarted((StageMetadata) logic().cnmMetadata(), cnmContext()));
      }
    }

    public void afterRunAsyncInput() {
      if (shell().mat().cnmHasInstrumentation()) {
        shell().mat().cnmInstrumentation().asyncInputCompleted((StageMetadata) logic().cnmMetadata(), cnmStartedContext());
      }
    }

    // Host members (not copied)

    public GraphInterpreterShell shell() {
      return null;
    }

    public GraphStageLogic logic() {
      return null;
    }

    public Object evt() {
      return null;
    }
  }
}
