/*
 * Registers transformations on GraphStageLogic and its two emitting helper classes.
 * GraphStageLogic gains a mutable Object cnmMetadata and a boolean cnmIsAsync field, and its pull,
 * push, grab, failStage and getAsyncCallback methods are wrapped. EmittingSingle and
 * EmittingIterator each gain a cnmContext Object field, set up in the constructor matching their
 * parameter list through cnmInitializeContext, and have onPull wrapped. The field steps run before
 * wrapMethods in each andThen chain.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.core.util.Helpers.addScalaFinalVars;
import static cinnamon.agent.core.util.Helpers.addScalaVars;
import static cinnamon.agent.core.util.Helpers.wrapMethods;

public class GraphStageInstrumenter {

//Strings
  ///////////////

  private static final String GRAPH_STAGE_LOGIC = "akka/stream/stage/GraphStageLogic";

  private static final String METADATA_FIELD = "cnmMetadata";
  private static final String OBJECT_TYPE = "Ljava/lang/Object;";
  /**
   * A boolean field, Z in descriptor notation, unlike the Object-typed fields added elsewhere.
   */
  private static final String IS_ASYNC_FIELD = "cnmIsAsync";
  private static final String BOOLEAN_TYPE = "Z";

  /**
   * Exact descriptors of the wrapped methods; only these overloads are wrapped.
   */
  private static final String PULL = "pull(Lakka/stream/Inlet;)V";
  private static final String PUSH = "push(Lakka/stream/Outlet;Ljava/lang/Object;)V";
  private static final String GRAB = "grab(Lakka/stream/Inlet;)Ljava/lang/Object;";
  private static final String FAIL_STAGE = "failStage(Ljava/lang/Throwable;)V";
  private static final String GET_ASYNC_CALLBACK = "getAsyncCallback(Lscala/Function1;)Lakka/stream/stage/AsyncCallback;";

  private static final String EMITTING_SINGLE = "akka/stream/stage/GraphStageLogic$EmittingSingle";
  private static final String EMITTING_ITERATOR = "akka/stream/stage/GraphStageLogic$EmittingIterator";
  /**
   * EmittingSingle's constructor starts with the outer GraphStageLogic, then takes the outlet, the
   * element, the handler and a Function0 callback.
   */
  private static final String EMITTING_SINGLE_PARAMS =
      "Lakka/stream/stage/GraphStageLogic;Lakka/stream/Outlet;Ljava/lang/Object;Lakka/stream/stage/OutHandler;Lscala/Function0;";
  /**
   * Same shape as EmittingSingle except that an Iterator of elements replaces the single Object
   * element.
   */
  private static final String EMITTING_ITERATOR_PARAMS =
      "Lakka/stream/stage/GraphStageLogic;Lakka/stream/Outlet;Lscala/collection/Iterator;Lakka/stream/stage/OutHandler;Lscala/Function0;";

  private static final String CONTEXT_FIELD = "cnmContext";
  private static final String INITIALIZE_CONTEXT = "cnmInitializeContext()V";
  private static final String OBJECT = "Ljava/lang/Object;";
  /**
   * onPull takes no arguments and returns void; it is the only method wrapped in the two emitting
   * classes.
   */
  private static final String ON_PULL = "onPull()V";

  //Instrumentation
  ///////////////

  public static final TransformerAdder<AkkaStreamInstrumenterData> instance = (builder, data) -> builder
      .transform(GRAPH_STAGE_LOGIC,
          addScalaVars(data, GRAPH_STAGE_LOGIC, METADATA_FIELD, OBJECT_TYPE, IS_ASYNC_FIELD, BOOLEAN_TYPE)
              .andThen(wrapMethods(data, GRAPH_STAGE_LOGIC,
                  PULL, PUSH, GRAB, FAIL_STAGE, GET_ASYNC_CALLBACK))
      )
      .transform(EMITTING_SINGLE,
          addScalaFinalVars(data, EMITTING_SINGLE, EMITTING_SINGLE_PARAMS, INITIALIZE_CONTEXT, CONTEXT_FIELD, OBJECT)
              .andThen(wrapMethods(data, EMITTING_SINGLE, ON_PULL))
      )
      .transform(EMITTING_ITERATOR,
          addScalaFinalVars(data, EMITTING_ITERATOR, EMITTING_ITERATOR_PARAMS, INITIALIZE_CONTEXT, CONTEXT_FIELD, OBJECT)
              .andThen(wrapMethods(data, EMITTING_ITERATOR, ON_PULL))
      );
}
