/*
 * Wraps a Buffer so that each element is stored inside an Element together with its enqueue
 * context. enqueue and dequeue look up the interpreter running on the current thread and report
 * only when its materializer is instrumented, passing the active stage's metadata. The counting,
 * clearing and dropping methods delegate unchanged, since each element still takes one slot.
 */
package akka.stream.impl;

import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.impl.fusing.GraphInterpreter$;
import cinnamon.instrument.akka.stream.StageMetadata;

/**
 * A stage's buffer that keeps, with each element, the context that the instrumentation of the
 * running interpreter returned when the element was enqueued, and reports it when the element is
 * dequeued. Dropped elements are not reported.
 */
public final class InstrumentedBuffer<T> implements Buffer<T> {

  private final Buffer<Element> buffer;

  @SuppressWarnings("unchecked")
  public InstrumentedBuffer(Buffer<?> buffer) {
    // Unchecked: enqueue stores only Element instances in the wrapped buffer.
    this.buffer = (Buffer<Element>) buffer;
  }

  @Override
  public int capacity() {
    return buffer.capacity();
  }

  @Override
  public int used() {
    return buffer.used();
  }

  @Override
  public boolean isFull() {
    return buffer.isFull();
  }

  @Override
  public boolean isEmpty() {
    return buffer.isEmpty();
  }

  @Override
  public boolean nonEmpty() {
    return buffer.nonEmpty();
  }

  @Override
  public void enqueue(T elem) {
    GraphInterpreter interpreter = GraphInterpreter$.MODULE$.currentInterpreterOrNull();
    // Stays null with no running instrumented interpreter; a later dequeue under an instrumented
    // one reports the element with this null context.
    Object context = null;
    if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
      context = interpreter.materializer().cnmInstrumentation().bufferEnqueued(stage(interpreter), elem);
    }
    buffer.enqueue(new Element(elem, context));
  }

  @SuppressWarnings("unchecked")
  @Override
  public T dequeue() {
    // The element is unwrapped before returning, so callers never see an Element.
    Element element = buffer.dequeue();
    GraphInterpreter interpreter = GraphInterpreter$.MODULE$.currentInterpreterOrNull();
    if (interpreter != null && interpreter.materializer().cnmHasInstrumentation()) {
      interpreter.materializer().cnmInstrumentation().bufferDequeued(stage(interpreter), element.value, element.context);
    }
    return (T) element.value;
  }

  /**
   * The wrapped buffers give null when empty.
   */
  @SuppressWarnings("unchecked")
  @Override
  public T peek() {
    Element element = buffer.peek();
    return element == null ? null : (T) element.value;
  }

  @Override
  public void clear() {
    buffer.clear();
  }

  @Override
  public void dropHead() {
    buffer.dropHead();
  }

  @Override
  public void dropTail() {
    buffer.dropTail();
  }

  private static StageMetadata stage(GraphInterpreter interpreter) {
    // Null when no stage is active, so the instrumentation can receive a null stage.
    return interpreter.activeStage() == null ? null : (StageMetadata) interpreter.activeStage().cnmMetadata();
  }

  static final class Element {
    final Object value;
    final Object context;

    Element(Object value, Object context) {
      this.value = value;
      this.context = context;
    }
  }
}
