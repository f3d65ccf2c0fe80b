package akka.stream.impl;

import akka.stream.Attributes;
import akka.stream.InPort;
import akka.stream.OutPort;
import akka.stream.Shape;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.StageMetadata;
import org.reactivestreams.Publisher;
import scala.Tuple2;

/**
 * Template of GraphStageIsland: it keeps the island tracking of its materialization (handed over
 * by CinnamonPhase), reports each stage logic it materializes, the boundary logics it adds for
 * async boundaries, and each connection once both of its ends are known. The host's methods are
 * kept as original*.
 */
public final class GraphStageIsland {

  private IslandTracking cnmIslandTracking;

  public void cnmInit(IslandTracking islandTracking) {
    cnmIslandTracking = islandTracking;
  }

  public Tuple2<GraphStageLogic, Object> materializeAtomic(StreamLayout.AtomicModule<Shape, Object> mod, Attributes attributes) {
    Tuple2<GraphStageLogic, Object> result = originalMaterializeAtomic(mod, attributes);
    if (cnmIslandTracking != null && cnmIslandTracking.materializer().cnmHasInstrumentation()) {
      AkkaStreamInstrumentation instrumentation = cnmIslandTracking.materializer().cnmInstrumentation();
      GraphStageLogic logic = result._1();
      boolean async = attributes.contains(Attributes.AsyncBoundary$.MODULE$);
      logic.cnmIsAsync_$eq(async);
      logic.cnmMetadata_$eq(instrumentation.stageCreated(logic, attributes, async, cnmIslandTracking.cnmMaterializeContext()));
    }
    return result;
  }

  public void assignPort(InPort in, int slot, GraphStageLogic logic) {
    originalAssignPort(in, slot, logic);
    if (cnmIslandTracking != null && cnmIslandTracking.materializer().cnmHasInstrumentation()) {
      GraphInterpreter.Connection connection = conn(slot);
      if (connection.outOwner() != null && connection.cnmMetadata() == null) {
        connection.cnmMetadata_$eq(cnmIslandTracking.materializer().cnmInstrumentation().connectionCreated(connection,
            (StageMetadata) connection.outOwner().cnmMetadata(), (StageMetadata) logic.cnmMetadata(),
            cnmIslandTracking.cnmMaterializeContext()));
      }
    }
  }

  public void assignPort(OutPort out, int slot, GraphStageLogic logic) {
    originalAssignPort(out, slot, logic);
    if (cnmIslandTracking != null && cnmIslandTracking.materializer().cnmHasInstrumentation()) {
      GraphInterpreter.Connection connection = conn(slot);
      if (connection.inOwner() != null && connection.cnmMetadata() == null) {
        connection.cnmMetadata_$eq(cnmIslandTracking.materializer().cnmInstrumentation().connectionCreated(connection,
            (StageMetadata) logic.cnmMetadata(), (StageMetadata) connection.inOwner().cnmMetadata(),
            cnmIslandTracking.cnmMaterializeContext()));
      }
    }
  }

  /**
   * The out port leaves the island: the boundary logic that publishes its elements is the in-stage
   * of the port's connection.
   */
  public Publisher<Object> createPublisher(OutPort out, GraphStageLogic logic) {
    Publisher<Object> publisher = originalCreatePublisher(out, logic);
    if (cnmIslandTracking != null && cnmIslandTracking.materializer().cnmHasInstrumentation()) {
      AkkaStreamInstrumentation instrumentation = cnmIslandTracking.materializer().cnmInstrumentation();
      Object context = cnmIslandTracking.cnmMaterializeContext();
      GraphInterpreter.Connection connection = logic.portToConn()[logic.inCount() + out.id()];
      GraphStageLogic boundary = connection.inOwner();
      boundary.cnmIsAsync_$eq(true);
      boundary.cnmMetadata_$eq(instrumentation.stageCreated(boundary, boundary.attributes(), true, context));
      connection.cnmMetadata_$eq(instrumentation.connectionCreated(connection,
          (StageMetadata) logic.cnmMetadata(), (StageMetadata) boundary.cnmMetadata(), context));
    }
    return publisher;
  }

  /**
   * The in port at the slot takes its elements from another island: the boundary logic that
   * subscribes to the publisher is the out-stage of the slot's connection.
   */
  public void takePublisher(int slot, Publisher<Object> publisher) {
    originalTakePublisher(slot, publisher);
    if (cnmIslandTracking != null && cnmIslandTracking.materializer().cnmHasInstrumentation()) {
      AkkaStreamInstrumentation instrumentation = cnmIslandTracking.materializer().cnmInstrumentation();
      Object context = cnmIslandTracking.cnmMaterializeContext();
      GraphInterpreter.Connection connection = conn(slot);
      GraphStageLogic boundary = connection.outOwner();
      boundary.cnmIsAsync_$eq(true);
      boundary.cnmMetadata_$eq(instrumentation.stageCreated(boundary, boundary.attributes(), true, context));
      connection.cnmMetadata_$eq(instrumentation.connectionCreated(connection,
          (StageMetadata) boundary.cnmMetadata(), (StageMetadata) connection.inOwner().cnmMetadata(), context));
    }
  }

  // Host members (not copied); the original* methods are the host's own, renamed by the agent.

  public GraphInterpreter.Connection conn(int slot) {
    return null;
  }

  public Tuple2<GraphStageLogic, Object> originalMaterializeAtomic(StreamLayout.AtomicModule<Shape, Object> mod, Attributes attributes) {
    return null;
  }

  public void originalAssignPort(InPort in, int slot, GraphStageLogic logic) {
  }

  public void originalAssignPort(OutPort out, int slot, GraphStageLogic logic) {
  }

  public Publisher<Object> originalCreatePublisher(OutPort out, GraphStageLogic logic) {
    return null;
  }

  public void originalTakePublisher(int slot, Publisher<Object> publisher) {
  }
}
