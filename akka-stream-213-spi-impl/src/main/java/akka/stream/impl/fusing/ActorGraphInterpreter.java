package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.impl.ExtendedActorMaterializer;
import akka.stream.stage.GraphStageLogic;
import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.StageMetadata;

import java.util.Arrays;

/**
 * Holds the templates of the async boundaries between islands: the events that cross them and the
 * input boundary's buffer.
 */
public final class ActorGraphInterpreter {

  /**
   * Template for each boundary event (OnSubscribe, OnNext, OnComplete, OnError of the input
   * boundary; RequestMore and Cancel of the output boundary): the event is reported where it is
   * created, on the thread that sends it, and its execution with that context.
   */
  public abstract static class InstrumentedSimpleBoundaryEvent {

    private Object cnmContext;

    public Object cnmContext() {
      return cnmContext;
    }

    public void cnmContext_$eq(Object context) {
      cnmContext = context;
    }

    /** Inserted at the end of the constructor. */
    public void cnmInitializeContext() {
      ExtendedActorMaterializer materializer = shell().mat();
      if (materializer.cnmHasInstrumentation()) {
        cnmContext_$eq(materializer.cnmInstrumentation().boundaryEventCreated((StageMetadata) logic().cnmMetadata(), this));
      }
    }

    public void aroundExecute() {
      ExtendedActorMaterializer materializer = shell().mat();
      if (materializer.cnmHasInstrumentation()) {
        AkkaStreamInstrumentation instrumentation = materializer.cnmInstrumentation();
        StageMetadata boundary = (StageMetadata) logic().cnmMetadata();
        Object context = instrumentation.boundaryEventStarted(boundary, this, cnmContext());
        try {
          OriginalMethod.callVoid();
        } finally {
          instrumentation.boundaryEventCompleted(boundary, this, context);
        }
      } else {
        OriginalMethod.callVoid();
      }
    }

    // Host members (not copied)

    public abstract GraphInterpreterShell shell();

    public abstract GraphStageLogic logic();
  }

  /**
   * Template of the input boundary: a context is kept for each element in its input buffer, at the
   * same index, from the element's arrival until it is dequeued.
   */
  public static final class BatchingActorInputBoundary extends GraphStageLogic {

    private Object[] cnmContextBuffer;

    public Object[] cnmContextBuffer() {
      return cnmContextBuffer;
    }

    public void cnmContextBuffer_$eq(Object[] contextBuffer) {
      cnmContextBuffer = contextBuffer;
    }

    /** Inserted at the end of the constructor. */
    public void cnmInitializeContextBuffer() {
      cnmContextBuffer_$eq(new Object[inputBuffer.length]);
    }

    private Object aroundDequeue() {
      int index = nextInputElementCursor;
      Object elem = OriginalMethod.call();
      Object context = cnmContextBuffer()[index];
      cnmContextBuffer()[index] = null;
      Materializer materializer = interpreter().materializer();
      if (materializer.cnmHasInstrumentation()) {
        materializer.cnmInstrumentation().bufferDequeued((StageMetadata) cnmMetadata(), elem, context);
      }
      return elem;
    }

    /**
     * The context is stored before the element, since onNext may dequeue the element at once.
     */
    public void aroundOnNext(Object elem) {
      Materializer materializer = interpreter().materializer();
      if (!upstreamCompleted && materializer.cnmHasInstrumentation()) {
        cnmContextBuffer()[(nextInputElementCursor + inputBufferElements) & IndexMask] =
            materializer.cnmInstrumentation().bufferEnqueued((StageMetadata) cnmMetadata(), elem);
      }
      OriginalMethod.callVoid();
    }

    private void aroundClear() {
      OriginalMethod.callVoid();
      Arrays.fill(cnmContextBuffer(), null);
    }

    // Host members (not copied)

    private Object[] inputBuffer;
    private int inputBufferElements;
    private int nextInputElementCursor;
    private int IndexMask;
    private boolean upstreamCompleted;
  }
}
