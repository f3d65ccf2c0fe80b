/*
 * Checks how create falls back and how the ensemble splits contexts among its members, using small
 * members that record what they receive. The actor system gets CONFIG_PATH set to NAMES because
 * the ensemble reads its member list from configuration, not from the list passed to create. Each
 * Member records the arguments of its onPushStarted and onUpstreamFinishStarted hooks, and the
 * recorded strings show that each member sees only the metadata and contexts it produced itself.
 */
package cinnamon.instrument.akka.stream;

import akka.actor.ActorSystem;
import akka.stream.Attributes;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;
import com.typesafe.config.ConfigFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules by which instrumentations are created from their names, and by which the ensemble
 * hands each member its own part of the contexts and metadata.
 */
class AkkaStreamEnsembleTest {

  /**
   * The middle name throws DisabledException, so the list mixes two live members with one that
   * refuses to start.
   */
  private static final List<String> NAMES = Arrays.asList(
      MemberA.class.getName(), Disabled.class.getName(), MemberB.class.getName());

  private static ActorSystem system;

  @BeforeAll
  static void start() {
    // Writes the names as a quoted config list under CONFIG_PATH, where the ensemble reads them.
    system = ActorSystem.create("spi", ConfigFactory.parseString(
        AkkaStreamInstrumentation.CONFIG_PATH + " = [\"" + String.join("\", \"", NAMES) + "\"]"));
  }

  @AfterAll
  static void stop() {
    system.terminate();
  }

  @Test
  void createFallsBackToTheDisabledInstrumentation() {
    // An empty list takes the no-op path, which reports itself disabled.
    assertFalse(AkkaStreamInstrumentation.create(Collections.emptyList(), system).isEnabled());
    assertTrue(AkkaStreamInstrumentation.create(Collections.singletonList(MemberA.class.getName()), system) instanceof MemberA);
    // A class whose create throws DisabledException and a class that cannot be loaded both end in
    // the catch blocks of create, which return the shared no-op instance.
    for (String name : Arrays.asList(Disabled.class.getName(), "no.such.Instrumentation")) {
      AkkaStreamInstrumentation instrumentation = AkkaStreamInstrumentation.create(Collections.singletonList(name), system);
      assertSame(NoAkkaStreamInstrumentation.create(), instrumentation, name);
    }
  }

  @Test
  void ensembleSplitsContextsAndMetadataByMember() {
    // Three names are more than one, so create builds the ensemble.
    AkkaStreamInstrumentation ensemble = AkkaStreamInstrumentation.create(NAMES, system);
    assertTrue(ensemble instanceof AkkaStreamEnsemble);
    Member a = ensemble.access(MemberA.class);
    Member b = ensemble.access(MemberB.class);

    // Members ignore the logic, so null is enough; each member returns its own Named metadata,
    // such as a-stage.
    StageMetadata stage = ensemble.stageCreated(null, Attributes.none(), false, null);
    ConnectionMetadata connection = ensemble.connectionCreated(null, stage, null, null);
    ensemble.onPushStarted(connection, ensemble.pushSignaled(connection, 7));
    // no member returns a complete context, so the ensemble passes on none
    Object completeContext = ensemble.completeSignaled(connection);
    assertNull(completeContext);
    ensemble.onUpstreamFinishStarted(null, completeContext);

    // a:a-stage->null shows that member a got its own a-stage as outStage, not the ensemble's
    // metadata, and null as inStage; the push context a:push 7 came from a's pushSignaled for
    // element 7.
    assertEquals(Arrays.asList("onPush a:a-stage->null a:push 7", "onUpstreamFinish null"), a.seen);
    assertEquals(Arrays.asList("onPush b:b-stage->null b:push 7", "onUpstreamFinish null"), b.seen);
  }

  static class Member extends EmptyAkkaStreamInstrumentation {
    final String name;
    final List<String> seen = new ArrayList<>();

    Member(String name) {
      this.name = name;
    }

    @Override
    public StageMetadata stageCreated(GraphStageLogic logic, Attributes attributes, boolean async, Object materializeContext) {
      // Named's toString returns this text, so the recorded strings embed it.
      return new Named(name + "-stage");
    }

    @Override
    public ConnectionMetadata connectionCreated(GraphInterpreter.Connection connection, StageMetadata outStage, StageMetadata inStage, Object materializeContext) {
      return new Named(name + ":" + outStage + "->" + inStage);
    }

    @Override
    public Object pushSignaled(ConnectionMetadata connection, Object element) {
      return name + ":push " + element;
    }

    @Override
    public Object onPushStarted(ConnectionMetadata connection, Object pushContext) {
      seen.add("onPush " + connection + " " + pushContext);
      return null;
    }

    @Override
    public Object onUpstreamFinishStarted(GraphInterpreter.Connection connection, Object completeContext) {
      seen.add("onUpstreamFinish " + completeContext);
      return null;
    }
  }

  public static final class MemberA extends Member {
    public static AkkaStreamInstrumentation create(ActorSystem system) {
      return new MemberA();
    }

    MemberA() {
      super("a");
    }
  }

  public static final class MemberB extends Member {
    public static AkkaStreamInstrumentation create(ActorSystem system) {
      return new MemberB();
    }

    MemberB() {
      super("b");
    }
  }

  public static final class Disabled {
    /**
     * Not an instrumentation at all: creation fails before any instance exists, and create turns
     * that into the no-op instrumentation.
     */
    public static AkkaStreamInstrumentation create(ActorSystem system) throws AkkaStreamInstrumentation.DisabledException {
      throw new AkkaStreamInstrumentation.DisabledException("disabled");
    }
  }

  /**
   * One class serves as both kinds of metadata, and its toString keeps the recorded strings
   * readable.
   */
  static final class Named implements StageMetadata, ConnectionMetadata {
    final String name;

    Named(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
