/*
 * Builds one pipeline of map, an async boundary, mapAsync, mapAsyncUnordered, buffer and the
 * custom Repeat stage, so that boundary, buffer, future, emit and async-callback hooks all fire.
 * The recording instrumentation is chosen through configuration and writes events into a shared
 * list, which assertEvents polls by prefix. The first run completes normally. The second fails
 * inside Repeat through its async callback and checks the failure, cancel and boundary-cancel
 * events.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.pattern.Patterns;
import akka.stream.Attributes;
import akka.stream.FlowShape;
import akka.stream.Inlet;
import akka.stream.Outlet;
import akka.stream.OverflowStrategy;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;
import akka.stream.stage.AbstractInHandler;
import akka.stream.stage.AbstractOutHandler;
import akka.stream.stage.AsyncCallback;
import akka.stream.stage.GraphStage;
import akka.stream.stage.GraphStageLogic;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs a stream under the agent, once to completion and once to failure, with the recording
 * instrumentation named in the configuration.
 */
class AkkaStreamInstrumentationTest {

  @Test
  void reportsMaterializationStagesSignalsAndFinishes() throws Exception {
    // Naming the recorder alone under akka.stream.instrumentations, with the default configuration
    // as fallback, makes create pick that single class.
    ActorSystem system = ActorSystem.create("streams", ConfigFactory.parseString(
        "akka.stream.instrumentations = [\"" + RecordingInstrumentation.class.getName() + "\"]")
        .withFallback(ConfigFactory.load()));
    try {
      // Trace: map turns 1 and 2 into 10 and 20, which pass the delayed mapAsync and the identity
      // mapAsyncUnordered in order; Repeat then makes three copies of each, giving
      // 10,10,10,20,20,20.
      assertEquals(Arrays.asList(10, 10, 10, 20, 20, 20), run(Source.from(Arrays.asList(1, 2)), system));
      assertEvents(
          "materialize ClosedShape",
          "stage map async=true [materialize ClosedShape]",
          "stage mapAsync async=false [materialize ClosedShape]",
          "stage output-boundary async=true [materialize ClosedShape]",
          "stage input-boundary async=true [materialize ClosedShape]",
          "materialized [materialize ClosedShape]",
          "started repeat",
          "asyncCallback repeat",
          "onPull [pull repeat->seqSink]",
          "onPush [push map->output-boundary 10]",
          "grab [push map->output-boundary 10]",
          "boundaryEvent [OnSubscribe input-boundary]",
          "boundaryEvent [RequestMore output-boundary]",
          "boundaryEvent [OnNext input-boundary]",
          "dequeued [enqueued input-boundary]",
          "onPush [push input-boundary->mapAsync 10]",
          "runAsyncInput [asyncInput mapAsync ",
          "dequeued [enqueued mapAsync]",
          "futureResult mapAsync Success(10)",
          "futureCompleted mapAsyncUnordered Success(20)",
          "emitPull [emit repeat iterator]",
          "emitPull [emit repeat 20]",
          "onUpstreamFinish [complete input-boundary->mapAsync]",
          "finished [onUpstreamFinish [complete repeat->seqSink]]",
          "finalized seqSink");

      // Source.never keeps upstream open after -1, so the stream can only end through the failure
      // raised for -10; that failure reaches the Seq future and surfaces as the cause of
      // ExecutionException.
      ExecutionException failure = assertThrows(ExecutionException.class,
          () -> run(Source.from(Arrays.asList(1, -1)).concat(Source.never()), system));
      assertEquals("failed on -10", failure.getCause().getMessage());
      assertEvents(
          "runAsyncInput [asyncInput repeat -10]",
          "failStage repeat failed on -10",
          "onUpstreamFailure failed on -10 [fail repeat->seqSink failed on -10]",
          "onDownstreamFinish IllegalStateException [cancel ?->repeat]",
          "boundaryEvent [Cancel output-boundary]",
          "onDownstreamFinish IllegalStateException [cancel map->output-boundary]");
    } finally {
      system.terminate();
      // Waits up to 30 seconds, so the actor system has fully stopped when the test returns.
      system.getWhenTerminated().toCompletableFuture().get(30, java.util.concurrent.TimeUnit.SECONDS);
    }
  }

  private static List<Integer> run(Source<Integer, ?> source, ActorSystem system) throws Exception {
    // async() puts a boundary after map; the expected events name its output-boundary and
    // input-boundary stages.
    return source.map(x -> x * 10).async()
        .mapAsync(2, x -> Patterns.after(Duration.ofMillis(20), system, () -> CompletableFuture.completedFuture(x)))
        .mapAsyncUnordered(1, CompletableFuture::completedFuture)
        .buffer(4, OverflowStrategy.backpressure())
        .via(new Repeat())
        .runWith(Sink.seq(), system)
        .toCompletableFuture().get(10, TimeUnit.SECONDS);
  }

  /**
   * Waits until each expected line begins one of the recorded events, then clears them.
   */
  private static void assertEvents(String... expected) throws InterruptedException {
    List<String> missing = new ArrayList<>(Arrays.asList(expected));
    List<String> events = new ArrayList<>();
    // At most 50 rounds of 100 ms, about five seconds, since events may still be arriving from
    // stream threads.
    for (int i = 0; i < 50 && !missing.isEmpty(); i++) {
      Thread.sleep(100);
      // Copies and clears under the list's monitor, so events recorded later go to the next call;
      // leftovers from the first run do no harm because extra events are ignored.
      synchronized (RecordingInstrumentation.EVENTS) {
        events.addAll(RecordingInstrumentation.EVENTS);
        RecordingInstrumentation.EVENTS.clear();
      }
      // Matching is by prefix and not by order, so a line such as runAsyncInput [asyncInput
      // mapAsync ignores the rest of the event, and the order of the expected lines is not
      // checked.
      missing.removeIf(line -> events.stream().anyMatch(event -> event.startsWith(line)));
    }
    assertTrue(missing.isEmpty(), () -> "missing " + missing + " in " + events);
  }

  /**
   * Emits each element three times, one through an iterator and one single, and fails through an
   * async callback on a negative element.
   */
  static final class Repeat extends GraphStage<FlowShape<Integer, Integer>> {
    final Inlet<Integer> in = Inlet.create("repeat.in");
    final Outlet<Integer> out = Outlet.create("repeat.out");
    final FlowShape<Integer, Integer> shape = FlowShape.of(in, out);

    @Override
    public FlowShape<Integer, Integer> shape() {
      return shape;
    }

    @Override
    public Attributes initialAttributes() {
      return Attributes.name("repeat");
    }

    @Override
    public GraphStageLogic createLogic(Attributes attributes) {
      return new GraphStageLogic(shape) {
        // Created in preStart and used from onPush, so it exists before the first element arrives.
        private AsyncCallback<Integer> fail;
        // Set once a negative element is seen, so a later upstream finish cannot complete the
        // stage before the failure callback runs.
        private boolean failing;

        {
          setHandler(in, new AbstractInHandler() {
            @Override
            public void onPush() {
              Integer element = grab(in);
              if (element < 0) {
                failing = true;
                // The failure goes through the async callback rather than failing here, so the
                // asyncInput hooks fire for -10 before failStage.
                fail.invoke(element);
              } else {
                // Queues three copies in order, two through the iterator and then one single, each
                // waiting for a pull on out.
                emitMultiple(out, Arrays.asList(element, element).iterator());
                emit(out, element);
              }
            }

            @Override
            public void onUpstreamFinish() {
              if (!failing) completeStage();
            }
          });
          setHandler(out, new AbstractOutHandler() {
            @Override
            public void onPull() {
              // While emits are waiting, emit's own handler takes the pulls, so this runs only
              // after they are sent.
              pull(in);
            }
          });
        }

        @Override
        public void preStart() {
          // The message built here, failed on -10 in the second run, is the cause that the test
          // checks.
          fail = createAsyncCallback(element -> failStage(new IllegalStateException("failed on " + element)));
        }
      };
    }
  }
}
