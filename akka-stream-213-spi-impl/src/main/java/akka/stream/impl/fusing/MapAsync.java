package akka.stream.impl.fusing;

import cinnamon.instrument.akka.stream.StageMetadata;
import scala.util.Try;

/**
 * Holds the template of Holder, the buffered element of a mapAsync stage that its future
 * completes.
 */
public final class MapAsync {

  public static final class Holder<T> {

    /**
     * Called on the holder that the stage just took out of its buffer (the call is chained after
     * the dequeue), in the stage's interpreter: reports the future's result and returns the holder.
     */
    public Holder<T> cnmDequeueContext() {
      GraphInterpreter interpreter = GraphInterpreter$.MODULE$.currentInterpreterOrNull();
      if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
        interpreter.materializer().cnmInstrumentation()
            .futureResultDequeued((StageMetadata) interpreter.activeStage().cnmMetadata(), elem());
      }
      return this;
    }

    // Host member (not copied)

    public Try<T> elem() {
      return null;
    }
  }
}
