package akka.stream;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.NoAkkaStreamInstrumentation;

/**
 * Template of the accessors that every Materializer gets: a materializer that is not an
 * ActorMaterializer has no instrumentation. ActorMaterializer overrides both.
 */
public abstract class Materializer {

  public AkkaStreamInstrumentation cnmInstrumentation() {
    return NoAkkaStreamInstrumentation.create();
  }

  public boolean cnmHasInstrumentation() {
    return false;
  }
}
