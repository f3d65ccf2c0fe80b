/*
 * Serves as the agent's JVM entry point: premain, agentmain and main each build a new Agent and
 * hand it to CoreAgent, which calls back through the AgentDelegate interface for the instrumenters
 * and the greeting text. premain runs when the agent is given at JVM start-up, and it first
 * records the agent's version under the module name "agent". agentmain runs when the agent
 * attaches to a running JVM; it calls the same CoreAgent.premain routine but skips that recording.
 * The constructor is private, so instances come only from these entry methods.
 */
package cinnamon.agent;

import cinnamon.agent.akka.actor.AkkaActorInstrumenter;
import cinnamon.agent.akka.cluster.AkkaClusterInstrumenter;
import cinnamon.agent.akka.cluster.AkkaClusterSpiInstrumenter;
import cinnamon.agent.akka.cluster.sharding.AkkaClusterShardingInstrumenter;
import cinnamon.agent.akka.cluster.sharding.typed.AkkaClusterShardingTypedInstrumenter;
import cinnamon.agent.akka.cluster.tools.AkkaClusterToolsInstrumenter;
import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.persistence.AkkaPersistenceInstrumenter;
import cinnamon.agent.akka.persistence.typed.AkkaPersistenceTypedInstrumenter;
import cinnamon.agent.akka.remote.AkkaRemoteInstrumenter;
import cinnamon.agent.akka.sbr.AkkaSplitBrainResolverInstrumenter;
import cinnamon.agent.akka.stream.AkkaStreamInstrumenter;
import cinnamon.agent.akka.typed.actor.AkkaActorTypedInstrumenter;
import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter;
import cinnamon.agent.cinnamon.CinnamonInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentDelegate;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.datadog.DatadogInstrumenter;
import cinnamon.agent.java.future.JavaFutureInstrumenter;
import cinnamon.agent.lagom.LagomProjectionInstrumenter;
import cinnamon.agent.play.PlayAhcWSInstrumenter;
import cinnamon.agent.play.PlayInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.agent.scala.future.ScalaFutureInstrumenter;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;

public class Agent implements AgentDelegate {

  public static void premain(String args, Instrumentation instrumentation) {
    // The version is registered before CoreAgent.premain is called, so the core starts with it
    // already recorded.
    CoreAgent.addModuleVersion("agent", Version.current);
    CoreAgent.premain(args, instrumentation, new Agent());
  }

  public static void agentmain(String args, Instrumentation instrumentation) {
    // Reuses the start-up routine for runtime attach, without recording the module version.
    CoreAgent.premain(args, instrumentation, new Agent());
  }

  public static void main(String[] args) {
    CoreAgent.main(args, new Agent());
  }

  private Agent() {
  }

  @Override
  public List<TransformerFilterAdder> getTransformerFilterAdders() {
    // Returns a fixed-size list from Arrays.asList. Each entry is the shared instance field of its
    // instrumenter class, so repeated calls return the same objects.
    return Arrays.asList(
        JavaFutureInstrumenter.instance,
        ScalaInstrumenter.instance,
        ScalaFutureInstrumenter.instance,
        AkkaActorInstrumenter.instance,
        AkkaActorTypedInstrumenter.instance,
        AkkaPersistenceInstrumenter.instance,
        AkkaPersistenceTypedInstrumenter.instance,
        AkkaRemoteInstrumenter.instance,
        AkkaClusterInstrumenter.instance,
        AkkaClusterShardingInstrumenter.instance,
        AkkaClusterShardingTypedInstrumenter.instance,
        AkkaClusterToolsInstrumenter.instance,
        AkkaSplitBrainResolverInstrumenter.instance,
        AkkaClusterSpiInstrumenter.instance,
        AkkaStreamInstrumenter.instance,
        AlpakkaKafkaInstrumenter.instance,
        AkkaHttpInstrumenter.instance,
        CinnamonInstrumenter.instance,
        PlayInstrumenter.instance,
        PlayAhcWSInstrumenter.instance,
        LagomProjectionInstrumenter.instance,
        DatadogInstrumenter.instance
    );
  }

  @Override
  public String infoGreetingMessage() {
    return "Agent version " + Version.current;
  }
}
