package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.stage.GraphStageLogic;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.StageMetadata;
import scala.util.Try;

/**
 * Template of the mapAsyncUnordered stage logic: its handling of each completed future, kept by the
 * agent as futureCompletedOriginal, is reported with the future's result.
 */
public final class MapAsyncUnordered$$anon$1 extends GraphStageLogic {

  private void futureCompleted(Try<Object> result) {
    Materializer materializer = interpreter().materializer();
    if (materializer.cnmHasInstrumentation()) {
      AkkaStreamInstrumentation instrumentation = materializer.cnmInstrumentation();
      StageMetadata stage = (StageMetadata) cnmMetadata();
      Object context = instrumentation.futureCompletedStarted(stage, result);
      try {
        futureCompletedOriginal(result);
      } finally {
        instrumentation.futureCompletedCompleted(stage, context);
      }
    } else {
      futureCompletedOriginal(result);
    }
  }

  // Host member (not copied): the host's own futureCompleted, renamed by the agent

  private void futureCompletedOriginal(Try<Object> result) {
  }
}
