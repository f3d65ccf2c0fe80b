package akka.stream;

import akka.actor.ActorSystem;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import com.typesafe.config.Config;

import java.util.Collections;
import java.util.List;

/**
 * Template of the instrumentation fields of ActorMaterializer and of their initialization, which
 * runs at the end of its constructor. The subclasses set their system field before that.
 */
public abstract class ActorMaterializer extends Materializer {

  private AkkaStreamInstrumentation cnmInstrumentation;
  private boolean cnmHasInstrumentation;

  public AkkaStreamInstrumentation cnmInstrumentation() {
    return cnmInstrumentation;
  }

  public void cnmInstrumentation_$eq(AkkaStreamInstrumentation instrumentation) {
    cnmInstrumentation = instrumentation;
  }

  public boolean cnmHasInstrumentation() {
    return cnmHasInstrumentation;
  }

  public void cnmHasInstrumentation_$eq(boolean hasInstrumentation) {
    cnmHasInstrumentation = hasInstrumentation;
  }

  public abstract ActorSystem system();

  /**
   * Without the setting an empty list is passed, which gives the no-op instrumentation.
   */
  public void cnmInitializeInstrumentation() {
    Config config = system().settings().config();
    List<String> names = config.hasPath(AkkaStreamInstrumentation.CONFIG_PATH)
        ? config.getStringList(AkkaStreamInstrumentation.CONFIG_PATH)
        : Collections.<String>emptyList();
    AkkaStreamInstrumentation instrumentation = AkkaStreamInstrumentation.create(names, system());
    cnmInstrumentation_$eq(instrumentation);
    cnmHasInstrumentation_$eq(instrumentation != null && instrumentation.isEnabled());
  }
}
