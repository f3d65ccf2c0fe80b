/*
 * Starts four cluster nodes in one JVM with the recording instrumentations configured and drives
 * membership, sharding, a singleton and two split brain resolvers. It checks that each expected
 * callback appears in Recording.events. Each step goes through await, which polls the shared list
 * until a regex matches a whole event or twenty seconds pass. The steps run in order: joining with
 * a seed timeout, an ask to a sharded entity and its stop, then two node losses, each decided on
 * by a resolver and ending in removal.
 */
package cinnamon.instrument.akka.cluster

import java.util.regex.Pattern

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import akka.actor.{ Address, ActorSystem, PoisonPill, Props }
import akka.actor.typed.{ ActorRef, Behavior }
import akka.actor.typed.scaladsl.Behaviors
import akka.actor.typed.scaladsl.adapter._
import akka.cluster.{ Cluster, MemberStatus }
import akka.cluster.sharding.typed.scaladsl.{ ClusterSharding, Entity, EntityTypeKey }
import akka.cluster.singleton.{ ClusterSingletonManager, ClusterSingletonManagerSettings }
import akka.cinnamon.Recording
import akka.util.Timeout
import com.calvotor.akka.sbr.SplitBrainResolver
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

/**
 * The sharded entity: Ping answers "pong <entity id>", and Stop ends the entity, which lowers its
 * shard's entity count.
 */
object ClusterInstrumentationTest {
  sealed trait Command
  final case class Ping(replyTo: ActorRef[String]) extends Command
  case object Stop extends Command

  val Counter: EntityTypeKey[Command] = EntityTypeKey[Command]("counter")

  def counter(id: String): Behavior[Command] = Behaviors.receiveMessage {
    case Ping(replyTo) ⇒ replyTo ! s"pong $id"; Behaviors.same
    case Stop          ⇒ Behaviors.stopped
  }
}

/**
 * A cluster of four actor systems on 127.0.0.1 under the agent, with a sharded entity type, a
 * singleton, Akka's split brain resolver and the stand-in of the commercial one.
 */
class ClusterInstrumentationTest {
  import ClusterInstrumentationTest._

  /**
   * Port 0 gives each node a free port, so addresses are known only after start. The short
   * heartbeat, seed timeout and stable-after settings shorten the wait for each unreachable,
   * timeout and decision event.
   */
  private val config = ConfigFactory.parseString("""
    akka.loglevel = ERROR
    akka.instrumentations = ["akka.cinnamon.RecordingRemote"]
    akka.cluster.instrumentations = ["akka.cinnamon.RecordingCluster"]
    akka.actor.provider = cluster
    akka.actor.allow-java-serialization = on
    akka.actor.warn-about-java-serializer-usage = off
    akka.remote.artery.canonical { hostname = "127.0.0.1", port = 0 }
    akka.cluster.jmx.enabled = off
    akka.cluster.seed-node-timeout = 1s
    akka.cluster.failure-detector { heartbeat-interval = 200ms, acceptable-heartbeat-pause = 1s }
    akka.cluster.downing-provider-class = "akka.cluster.sbr.SplitBrainResolverProvider"
    akka.cluster.split-brain-resolver { active-strategy = keep-majority, stable-after = 1s }
    akka.cluster.run-coordinated-shutdown-when-down = off
    akka.coordinated-shutdown.run-by-actor-system-terminate = off
    """).withFallback(ConfigFactory.load())

  /**
   * Matches any node's address, for callbacks whose reporting node is not fixed.
   */
  private val node = "akka://cluster@127.0.0.1:\\d+"

  /**
   * matches() needs the whole event to fit, so a pattern must cover every argument up to the
   * closing parenthesis.
   */
  private def await(regex: String): Unit = {
    val pattern = Pattern.compile(regex)
    val deadline = 20.seconds.fromNow
    while (deadline.hasTimeLeft()) {
      if (Recording.events.asScala.exists(e ⇒ pattern.matcher(e).matches())) return
      Thread.sleep(20)
    }
    fail(s"No callback matches $regex in ${Recording.events}")
  }

  /**
   * Every node runs a counter shard region and a singleton manager named single.
   */
  private def start(): ActorSystem = {
    val system = ActorSystem("cluster", config)
    ClusterSharding(system.toTyped).init(Entity(Counter)(context ⇒ counter(context.entityId)))
    system.actorOf(ClusterSingletonManager.props(Props.empty, PoisonPill, ClusterSingletonManagerSettings(system)), "single")
    system
  }

  /**
   * Quoted so that the address's dots and colons match literally inside a larger regex.
   */
  private def addr(system: ActorSystem): String = Pattern.quote(Cluster(system).selfAddress.toString)

  @Test
  def aClusterReportsItsMembersShardsSingletonAndResolverDecisions(): Unit = {
    val nodes @ Seq(a, b, c, d) = Seq.fill(4)(start())
    // The finally terminates all four nodes whether or not an await fails.
    try {
      val seed = Cluster(a).selfAddress
      // a joins its own address and so forms the cluster; b and c then join it.
      Seq(a, b, c).foreach(Cluster(_).join(seed))
      // no seed node answers at port 1, so the seed node process times out before d joins a
      Cluster(d).joinSeedNodes(List(seed.copy(port = Some(1))))
      // The seed list is a java List, so it is recorded in bracket form with the single seed; the
      // attempt count may be any number.
      await(s"clusterJoinSeedNodesTimedOut\\(${addr(d)},\\[akka://cluster@127.0.0.1:1\\],\\d+\\)")
      Cluster(d).join(seed)
      await(s"clusterEvent\\(${addr(a)},MemberUp\\(Member\\(${addr(d)}, Up\\)\\)\\)")
      // a joined first, so it is the oldest member and its manager takes the singleton.
      await(s"clusterSingletonManagerBecameOldest\\(${addr(a)},single\\)")
      // The region actor's path name and the type name are both counter, and false is isProxy.
      await(s"shardRegionStarted\\(${addr(a)},counter,counter,false\\)")

      // an ask of an entity starts it in a shard, and its stop is counted too
      implicit val timeout: Timeout = 10.seconds
      val entity = ClusterSharding(a.toTyped).entityRefFor(Counter, "e1")
      Await.result(entity.ask(Ping), 10.seconds)
      // The ask goes to the region, recorded by its name counter, with the entity id wrapped in a
      // ShardingEnvelope.
      await("askStarted\\(counter,ShardingEnvelope\\(e1,Ping\\(.*\\)\\)\\)")
      // The trailing ask is the context that RecordingRemote.askStarted returned.
      await("askCompleted\\(counter,ShardingEnvelope\\(e1,Ping\\(.*\\)\\),pong e1,ask\\)")
      await(s"shardRegionMessageDelivered\\(${addr(a)},counter,ShardingEnvelope\\(e1,Ping\\(.*\\)\\)\\)")
      // $node is used because the shard may live on any node. Here 1 is one shard; in the next
      // pattern it is one entity under any shard id.
      await(s"shardRegionShardUpdates\\($node,counter,1\\)")
      await(s"shardEntityUpdates\\($node,counter,\\d+,1\\)")
      entity ! Stop
      await(s"shardEntityUpdates\\($node,counter,\\d+,0\\)")

      // c stops without leaving: Akka's resolver on the leader (the lowest address) downs it
      val all = nodes.map(Cluster(_).selfAddress.toString).sorted
      c.terminate()
      await(s"clusterEvent\\(${addr(a)},UnreachableMember\\(Member\\(${addr(c)}, Up\\)\\)\\)")
      // The cluster. prefix marks RecordingCluster's call. All four nodes are still in the set,
      // with c alone unreachable.
      await(s"cluster.splitBrainResolverDecision\\($node,DownUnreachable,\\{${all.map(Pattern.quote).mkString(" ")}\\},\\{${addr(c)}\\}\\)")
      await(s"clusterEvent\\(${addr(a)},MemberRemoved\\(Member\\(${addr(c)}, Removed\\),Down\\)\\)")

      // the stand-in of the commercial resolver decides on d's removal, on the leader too
      Seq(a, b).foreach(_.actorOf(Props(new SplitBrainResolver(300.millis, new SplitBrainResolver.KeepMajority))))
      d.terminate()
      // c is already removed, so the set now has three members, with d unreachable.
      val left = Seq(a, b, d).map(Cluster(_).selfAddress.toString).sorted
      // Without the prefix, this matches only RecordingRemote's callback.
      await(s"splitBrainResolverDecision\\($node,DownUnreachable,\\{${left.map(Pattern.quote).mkString(" ")}\\},\\{${addr(d)}\\}\\)")
      await(s"clusterEvent\\(${addr(a)},MemberRemoved\\(Member\\(${addr(d)}, Removed\\),Down\\)\\)")
    } finally nodes.foreach(_.terminate())
  }
}
