package akka.stream.impl;

import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.impl.fusing.GraphInterpreter$;

/**
 * Template of Buffer's companion: the buffers of stages (mapAsync, mapAsyncUnordered, buffer, ...)
 * are wrapped in an InstrumentedBuffer, unless they are created in an interpreter whose
 * materializer is not instrumented. Stages create them in preStart, where no interpreter is
 * current yet, so the wrapper finds the instrumentation when elements pass.
 */
public final class Buffer$ {

  public <T> Buffer<T> apply(int size, int max) {
    Buffer<T> buffer = originalApply(size, max);
    GraphInterpreter interpreter = GraphInterpreter$.MODULE$.currentInterpreterOrNull();
    if (interpreter != null && !interpreter.materializer().cnmHasInstrumentation()) {
      return buffer;
    }
    return new InstrumentedBuffer<>(buffer);
  }

  // Host member (not copied): the host's own apply, renamed by the agent

  public <T> Buffer<T> originalApply(int size, int max) {
    return null;
  }
}
