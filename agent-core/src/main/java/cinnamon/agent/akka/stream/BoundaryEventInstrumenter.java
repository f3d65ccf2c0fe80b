/*
 * Registers bytecode transformations on the Akka Streams classes that carry events across an
 * interpreter's async and actor boundaries. The constructor and method descriptors are chosen by
 * the running Akka version. The instance lambda first calls versionedStrings, then transforms the
 * async input class so it gains two Object context fields and hook calls around runAsyncInput
 * inside GraphInterpreter.execute. It then loops over six boundary event classes, each gaining one
 * context field and a wrapped execute method. All descriptors use the JVM internal-name and
 * type-descriptor notation.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.shaded.datastructure.Pair;

import java.util.HashMap;
import java.util.Map;

import static cinnamon.agent.akka.AkkaVersions.AKKA_257_VERSION;
import static cinnamon.agent.akka.AkkaVersions.AKKA_26_VERSION;
import static cinnamon.agent.core.util.Helpers.OBJECT_CLASS;
import static cinnamon.agent.core.util.Helpers.OBJECT_TYPE;
import static cinnamon.agent.core.util.Helpers.VOID_TYPE;
import static cinnamon.agent.core.util.Helpers.addScalaFinalVars;
import static cinnamon.agent.core.util.Helpers.insertBeforeAndAfterCall;
import static cinnamon.agent.core.util.Helpers.method;
import static cinnamon.agent.core.util.Helpers.objectType;
import static cinnamon.agent.core.util.Helpers.objectTypes;
import static cinnamon.agent.core.util.Helpers.wrapMethods;
import static java.util.Arrays.asList;

public class BoundaryEventInstrumenter {

  //Strings
  ///////////////

  private static final String GRAPH_INTERPRETER = "akka/stream/impl/fusing/GraphInterpreter";
  private static final String GRAPH_INTERPRETER_SHELL = "akka/stream/impl/fusing/GraphInterpreterShell";
  private static final String ACTOR_GRAPH_INTERPRETER = "akka/stream/impl/fusing/ActorGraphInterpreter";
  private static final String BATCHING_ACTOR_INPUT_BOUNDARY =
      "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary";
  private static final String ACTOR_OUTPUT_BOUNDARY =
      "akka/stream/impl/fusing/ActorGraphInterpreter$ActorOutputBoundary";
  private static final String GRAPH_STAGE_LOGIC = "akka/stream/stage/GraphStageLogic";
  private static final String PROMISE = "scala/concurrent/Promise";
  private static final String FUNCTION1 = "scala/Function1";
  private static final String THROWABLE = "java/lang/Throwable";
  private static final String SUBSCRIPTION = "org/reactivestreams/Subscription";

  private static final String CONTEXT_FIELD = "cnmContext";
  private static final String INITIALIZE_CONTEXT = "cnmInitializeContext()V";

  private static final String ASYNC_INPUT = "akka/stream/impl/fusing/GraphInterpreterShell$AsyncInput";
  /**
   * This is only a lookup key into the map built by versionedStrings, not a descriptor; the real
   * parameter list is stored under it.
   */
  private static final String ASYNC_INPUT_INIT_PARAMS = "async-input-init-params";
  /**
   * AsyncInput constructor parameters used when the version is below AKKA_257_VERSION: the shell
   * twice, the stage logic, the event as Object and a Function1 handler.
   */
  private static final String ASYNC_INPUT_INIT_PARAMS_250_256 =
      objectTypes(GRAPH_INTERPRETER_SHELL, GRAPH_INTERPRETER_SHELL, GRAPH_STAGE_LOGIC, OBJECT_CLASS, FUNCTION1);
  /**
   * Used from AKKA_257_VERSION on: the same list with a Promise inserted before the Function1.
   */
  private static final String ASYNC_INPUT_INIT_PARAMS_257_25X =
      objectTypes(GRAPH_INTERPRETER_SHELL, GRAPH_INTERPRETER_SHELL, GRAPH_STAGE_LOGIC, OBJECT_CLASS, PROMISE, FUNCTION1);
  private static final String STARTED_CONTEXT_FIELD = "cnmStartedContext";

  /**
   * GraphInterpreter.execute takes and returns an int; it is the method in which the runAsyncInput
   * call gets hook calls before and after it.
   */
  private static final String EXECUTE = "execute(I)I";
  private static final String RUN_ASYNC_INPUT = "run-async-input";
  private static final String RUN_ASYNC_INPUT_250_256 =
      method("runAsyncInput", objectTypes(GRAPH_STAGE_LOGIC, OBJECT_CLASS, FUNCTION1), VOID_TYPE);
  private static final String RUN_ASYNC_INPUT_257_25X =
      method("runAsyncInput", objectTypes(GRAPH_STAGE_LOGIC, OBJECT_CLASS, PROMISE, FUNCTION1), VOID_TYPE);
  /**
   * Names of the hook methods placed around the runAsyncInput call; both take no arguments and
   * return void.
   */
  private static final String BEFORE_RUN_ASYNC_INPUT = "beforeRunAsyncInput()V";
  private static final String AFTER_RUN_ASYNC_INPUT = "afterRunAsyncInput()V";

  /**
   * Leading constructor parameters shared by the four input boundary events: the enclosing
   * boundary, then the shell. Each event appends its own payload: a Subscription for OnSubscribe,
   * an Object element for OnNext, nothing for OnComplete and a Throwable for OnError.
   */
  private static final String INPUT_BOUNDARY_PARAMS = objectTypes(BATCHING_ACTOR_INPUT_BOUNDARY, GRAPH_INTERPRETER_SHELL);

  private static final String ON_SUBSCRIBE = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnSubscribe";
  private static final String ON_SUBSCRIBE_INIT_PARAMS =
      INPUT_BOUNDARY_PARAMS + objectType(SUBSCRIPTION);

  private static final String ON_NEXT = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnNext";
  private static final String ON_NEXT_INIT_PARAMS =
      INPUT_BOUNDARY_PARAMS + OBJECT_TYPE;

  private static final String ON_COMPLETE = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnComplete";
  private static final String ON_COMPLETE_INIT_PARAMS =
      INPUT_BOUNDARY_PARAMS;

  private static final String ON_ERROR = "akka/stream/impl/fusing/ActorGraphInterpreter$BatchingActorInputBoundary$OnError";
  private static final String ON_ERROR_INIT_PARAMS =
      INPUT_BOUNDARY_PARAMS + objectType(THROWABLE);

  /**
   * Output-side events start with the output boundary instead; RequestMore appends J, a long
   * demand count.
   */
  private static final String OUTPUT_BOUNDARY_PARAMS = objectType(ACTOR_OUTPUT_BOUNDARY);
  private static final String REQUEST_MORE = "akka/stream/impl/fusing/ActorGraphInterpreter$RequestMore";
  private static final String REQUEST_MORE_INIT_PARAMS =
      OUTPUT_BOUNDARY_PARAMS + "J";

  private static final String CANCEL = "akka/stream/impl/fusing/ActorGraphInterpreter$Cancel";
  /**
   * Lookup key for the Cancel constructor parameters; the AKKA_26_VERSION form adds a Throwable
   * cause after the boundary.
   */
  private static final String CANCEL_INIT_PARAMS = "cancel-init-params";
  private static final String CANCEL_INIT_PARAMS_25X =
      OUTPUT_BOUNDARY_PARAMS;
  private static final String CANCEL_INIT_PARAMS_26X =
      OUTPUT_BOUNDARY_PARAMS + objectType(THROWABLE);

  /**
   * Passed as the class argument when each of the six event classes is transformed, while
   * builder.transform targets the concrete event class.
   */
  private static final String INSTRUMENTED_SIMPLE_BOUNDARY_EVENT =
      "akka/stream/impl/fusing/ActorGraphInterpreter$InstrumentedSimpleBoundaryEvent";
  private static final String EXECUTE_EVENT = "execute()V";

  //Utility methods
  ///////////////

  private static Map<String, String> versionedStrings(AkkaStreamInstrumenterData data) {
    Map<String, String> strings = new HashMap<>();

    // Example: a version ordered before AKKA_257_VERSION selects the five-parameter constructor,
    // and anything equal or later selects the six-parameter Promise form. The same threshold
    // drives the runAsyncInput choice below, so the two always match.
    String asyncInputInitParams = (data.getAkkaVersion().compareTo(AKKA_257_VERSION) < 0) ?
        ASYNC_INPUT_INIT_PARAMS_250_256 :
        ASYNC_INPUT_INIT_PARAMS_257_25X;
    String runAsyncInput = (data.getAkkaVersion().compareTo(AKKA_257_VERSION) < 0) ?
        RUN_ASYNC_INPUT_250_256 :
        RUN_ASYNC_INPUT_257_25X;
    // Cancel switches on a separate threshold, AKKA_26_VERSION, so a version between the two
    // constants takes the newer AsyncInput form but the older Cancel form.
    String cancelInitParams = (data.getAkkaVersion().compareTo(AKKA_26_VERSION) < 0) ?
        CANCEL_INIT_PARAMS_25X :
        CANCEL_INIT_PARAMS_26X;

    strings.put(ASYNC_INPUT_INIT_PARAMS, asyncInputInitParams);
    strings.put(RUN_ASYNC_INPUT, runAsyncInput);
    strings.put(CANCEL_INIT_PARAMS, cancelInitParams);

    return strings;
  }

  //Instrumentation
  ///////////////

  public static final TransformerAdder<AkkaStreamInstrumenterData> instance = (builder, data) -> {
    Map<String, String> strings = versionedStrings(data);

    // addScalaFinalVars adds cnmContext and cnmStartedContext, both Object, to the constructor
    // matching the versioned parameters, with cnmInitializeContext as the initializer.
    // insertBeforeAndAfterCall is then given execute, GraphInterpreter, the versioned
    // runAsyncInput descriptor and the two hook names.
    builder
        .transform(ASYNC_INPUT,
            addScalaFinalVars(data, ASYNC_INPUT, strings.get(ASYNC_INPUT_INIT_PARAMS), INITIALIZE_CONTEXT,
                CONTEXT_FIELD, OBJECT_TYPE, STARTED_CONTEXT_FIELD, OBJECT_TYPE)
                .andThen(insertBeforeAndAfterCall(data, EXECUTE, GRAPH_INTERPRETER, strings.get(RUN_ASYNC_INPUT),
                    ASYNC_INPUT, BEFORE_RUN_ASYNC_INPUT, AFTER_RUN_ASYNC_INPUT))
        );


    // Each pair holds an event class and its constructor parameter list; only the Cancel entry is
    // read from the versioned map.
    for (Pair<String, String> task : asList(
        Pair.of(ON_SUBSCRIBE, ON_SUBSCRIBE_INIT_PARAMS),
        Pair.of(ON_NEXT, ON_NEXT_INIT_PARAMS),
        Pair.of(ON_COMPLETE, ON_COMPLETE_INIT_PARAMS),
        Pair.of(ON_ERROR, ON_ERROR_INIT_PARAMS),
        Pair.of(REQUEST_MORE, REQUEST_MORE_INIT_PARAMS),
        Pair.of(CANCEL, strings.get(CANCEL_INIT_PARAMS))
    )) {
      // Every event class gets a single Object cnmContext field and its execute()V wrapped;
      // addScalaFinalVars runs before wrapMethods through andThen.
      builder.transform(task.v1,
          addScalaFinalVars(data, INSTRUMENTED_SIMPLE_BOUNDARY_EVENT, task.v2, INITIALIZE_CONTEXT, CONTEXT_FIELD,
              OBJECT_TYPE)
              .andThen(wrapMethods(data, INSTRUMENTED_SIMPLE_BOUNDARY_EVENT, EXECUTE_EVENT))
      );
    }

    // The same builder is returned so that further adders can keep chaining on it.
    return builder;
  };

}
