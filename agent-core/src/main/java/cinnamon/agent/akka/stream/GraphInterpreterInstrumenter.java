/*
 * Registers transformations that wrap GraphInterpreter's init, pull, push, complete, fail, cancel
 * and finalizeStage methods, and give each Connection six mutable Object fields for metadata and
 * per-signal contexts. Three redirectCallStatically steps reroute handler finish and failure calls
 * made inside processEvent to static methods of FinishSignals, passing the Connection as an extra
 * argument. addClass then adds FinishSignals itself. Descriptors that gained a Throwable cause
 * from AKKA_26_VERSION on are selected in versionedStrings. The steps on GraphInterpreter run in
 * the order of the andThen chain.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

import static cinnamon.agent.akka.AkkaVersions.AKKA_26_VERSION;
import static cinnamon.agent.core.util.Helpers.addClass;
import static cinnamon.agent.core.util.Helpers.addScalaVars;
import static cinnamon.agent.core.util.Helpers.redirectCallStatically;
import static cinnamon.agent.core.util.Helpers.wrapMethods;

public class GraphInterpreterInstrumenter {

  //Strings
  ///////////////

  private static final String GRAPH_INTERPRETER = "akka/stream/impl/fusing/GraphInterpreter";
  private static final String CONNECTION = "akka/stream/impl/fusing/GraphInterpreter$Connection";

  private static final String INIT = "init(Lakka/stream/Materializer;)V";
  private static final String PROCESS_PULL = "processPull(L" + CONNECTION + ";)V";
  private static final String PROCESS_PUSH = "processPush(L" + CONNECTION + ";)V";
  private static final String COMPLETE = "complete(L" + CONNECTION + ";)V";
  private static final String FAIL = "fail(L" + CONNECTION + ";Ljava/lang/Throwable;)V";
  /**
   * A map key rather than a descriptor; the versioned cancel descriptor is stored under it.
   */
  private static final String CANCEL = "cancel";
  private static final String CANCEL_25X = "cancel(L" + CONNECTION + ";)V";
  private static final String CANCEL_26X = "cancel(L" + CONNECTION + ";Ljava/lang/Throwable;)V";
  private static final String FINALIZE_STAGE = "finalizeStage(Lakka/stream/stage/GraphStageLogic;)V";
  private static final String PROCESS_EVENT = "processEvent(L" + CONNECTION + ";)V";

  private static final String FINISH_SIGNALS = "akka/stream/impl/fusing/FinishSignals";
  private static final String OUT_HANDLER = "akka/stream/stage/OutHandler";
  private static final String ON_DOWNSTREAM_FINISH = "on-downstream-finish";
  /**
   * The older handler callback takes no arguments; the AKKA_26_VERSION form takes the Throwable
   * cause.
   */
  private static final String ON_DOWNSTREAM_FINISH_25X = "onDownstreamFinish()V";
  private static final String ON_DOWNSTREAM_FINISH_26X = "onDownstreamFinish(Ljava/lang/Throwable;)V";
  private static final String DOWNSTREAM_FINISH = "downstream-finish";
  /**
   * Each static target takes the handler that was the call's receiver, then the call's own
   * arguments, then the Connection; for example, the AKKA_26_VERSION form is OutHandler,
   * Throwable, Connection.
   */
  private static final String DOWNSTREAM_FINISH_25X =
      "downstreamFinish(Lakka/stream/stage/OutHandler;L" + CONNECTION + ";)V";
  private static final String DOWNSTREAM_FINISH_26X =
      "downstreamFinish(Lakka/stream/stage/OutHandler;Ljava/lang/Throwable;L" + CONNECTION + ";)V";

  private static final String IN_HANDLER = "akka/stream/stage/InHandler";
  private static final String ON_UPSTREAM_FINISH = "onUpstreamFinish()V";
  private static final String UPSTREAM_FINISH = "upstreamFinish(Lakka/stream/stage/InHandler;L" + CONNECTION + ";)V";
  private static final String ON_UPSTREAM_FAILURE = "onUpstreamFailure(Ljava/lang/Throwable;)V";
  private static final String UPSTREAM_FAILURE =
      "upstreamFailure(Lakka/stream/stage/InHandler;Ljava/lang/Throwable;L" + CONNECTION + ";)V";

  /**
   * Names of the fields added to Connection, all typed Object, so whatever is stored in them is
   * cast by the code that reads them.
   */
  private static final String METADATA_FIELD = "cnmMetadata";
  private static final String PULL_CONTEXT_FIELD = "cnmPullContext";
  private static final String PUSH_CONTEXT_FIELD = "cnmPushContext";
  private static final String COMPLETE_CONTEXT_FIELD = "cnmCompleteContext";
  private static final String FAIL_CONTEXT_FIELD = "cnmFailContext";
  private static final String CANCEL_CONTEXT_FIELD = "cnmCancelContext";
  private static final String OBJECT_TYPE = "Ljava/lang/Object;";

  // loads the connection argument of processEvent
  private static final Helpers.VarInsn[] ALOAD_CONNECTION = {Helpers.VarInsn.aload(1)};

  //Utility methods
  ///////////////

  private static Map<String, String> versionedStrings(AkkaStreamInstrumenterData data) {
    Map<String, String> strings = new HashMap<>();

    // All three choices use the same AKKA_26_VERSION threshold, so the cancel, onDownstreamFinish
    // and downstreamFinish descriptors always come from the same Akka line.
    String cancel = (data.getAkkaVersion().compareTo(AKKA_26_VERSION) < 0) ?
        CANCEL_25X :
        CANCEL_26X;
    String onDownstreamFinish = (data.getAkkaVersion().compareTo(AKKA_26_VERSION) < 0) ?
        ON_DOWNSTREAM_FINISH_25X :
        ON_DOWNSTREAM_FINISH_26X;
    String downstreamFinish = (data.getAkkaVersion().compareTo(AKKA_26_VERSION) < 0) ?
        DOWNSTREAM_FINISH_25X :
        DOWNSTREAM_FINISH_26X;

    strings.put(CANCEL, cancel);
    strings.put(ON_DOWNSTREAM_FINISH, onDownstreamFinish);
    strings.put(DOWNSTREAM_FINISH, downstreamFinish);

    return strings;
  }

  //Instrumentation
  ///////////////

  public static final TransformerAdder<AkkaStreamInstrumenterData> instance = (builder, data) -> {
    // Built once per application of the adder, so the map always reflects the version carried by
    // this data.
    Map<String, String> strings = versionedStrings(data);

    // The redirects name processEvent as the only method whose call sites are rewritten; the
    // upstream finish and failure redirects have a single form because their descriptors are not
    // versioned here.
    return builder
        .transform(GRAPH_INTERPRETER,
            wrapMethods(data, GRAPH_INTERPRETER,
                INIT, PROCESS_PULL, PROCESS_PUSH, COMPLETE, FAIL, strings.get(CANCEL), FINALIZE_STAGE)
              .andThen(redirectCallStatically(data, GRAPH_INTERPRETER, PROCESS_EVENT,
                  OUT_HANDLER, strings.get(ON_DOWNSTREAM_FINISH), ALOAD_CONNECTION, FINISH_SIGNALS, strings.get(DOWNSTREAM_FINISH)))
              .andThen(redirectCallStatically(data, GRAPH_INTERPRETER, PROCESS_EVENT,
                  IN_HANDLER, ON_UPSTREAM_FINISH, ALOAD_CONNECTION, FINISH_SIGNALS, UPSTREAM_FINISH))
              .andThen(redirectCallStatically(data, GRAPH_INTERPRETER, PROCESS_EVENT,
                  IN_HANDLER, ON_UPSTREAM_FAILURE, ALOAD_CONNECTION, FINISH_SIGNALS, UPSTREAM_FAILURE))
              .andThen(addClass(data, FINISH_SIGNALS))
        )
        .transform(CONNECTION,
            addScalaVars(data, CONNECTION,
                METADATA_FIELD, OBJECT_TYPE,
                PULL_CONTEXT_FIELD, OBJECT_TYPE,
                PUSH_CONTEXT_FIELD, OBJECT_TYPE,
                COMPLETE_CONTEXT_FIELD, OBJECT_TYPE,
                FAIL_CONTEXT_FIELD, OBJECT_TYPE,
                CANCEL_CONTEXT_FIELD, OBJECT_TYPE)
        );
  };

}
