/*
 * Collects instrumentation callbacks as strings in one process-wide list, so that a test can match
 * them with regular expressions. RecordingRemote and RecordingCluster override callbacks to call
 * record. record writes name(arg,arg,...) into Recording.events, turning an ActorRef into its path
 * name, a java.util.Set into a sorted brace list and anything else into String.valueOf. Callbacks
 * the test does not check do nothing or return null contexts. Events from every actor system in
 * the JVM go to the same list.
 */
package akka.cinnamon

import java.util.concurrent.CopyOnWriteArrayList
import java.{ util => ju }

import akka.actor.{ ActorRef, ActorSystem, Address }
import akka.dispatch.MessageDispatcher
import akka.dispatch.sysmsg.SystemMessage
import akka.event.Logging
import akka.util.Timeout
import cinnamon.instrument.akka.{ ActorInstrumentation, AskPatternActorInstrumentation, EmptyRemoteInstrumentation }
import cinnamon.instrument.akka.cluster.{ ClusterInstrumentation, EmptyClusterInstrumentation }

/**
 * In a package under akka, since the actor callbacks take Akka's private[akka] SystemMessage.
 * Callbacks as "name(arguments)", with sorted address sets; actors by name. */
object Recording {
  /**
   * Copy-on-write, so callbacks on many threads can add while a test iterates over a snapshot
   * without locking; each add copies the backing array.
   */
  val events = new CopyOnWriteArrayList[String]()

  def record(name: String, args: Any*): Unit = events.add(args.map {
    case ref: ActorRef       ⇒ ref.path.name
    // Sorting the string forms fixes the order, so a set of b and a becomes {a b}, with single
    // spaces between elements. A java.util.List is not a Set: it falls through to String.valueOf
    // and keeps its own bracketed form.
    case set: ju.Set[_]      ⇒ set.toArray.map(String.valueOf).sorted.mkString("{", " ", "}")
    // String.valueOf turns a null argument into null text instead of throwing.
    case other               ⇒ String.valueOf(other)
  }.mkString(name + "(", ",", ")"))
}

import Recording.record

object RecordingRemote {
  /**
   * Returns a new recorder on each call; instances keep no state, since all output goes to
   * Recording.events.
   */
  def create(): ActorInstrumentation = new RecordingRemote
}

/** The RemoteInstrumentation of akka.instrumentations: records the cluster, sharding and ask callbacks. */
class RecordingRemote extends EmptyRemoteInstrumentation with AskPatternActorInstrumentation {
  /**
   * Only the listed arguments are recorded, so patterns must not expect the others. Left out are
   * the shard ref here, the region in shardRegionShardUpdates, and the region and sender in
   * shardRegionMessageDelivered.
   */
  override def shardEntityUpdates(self: Address, shard: ActorRef, typeName: String, shardId: String, size: Int): Unit = record("shardEntityUpdates", self, typeName, shardId, size)
  override def shardRegionStarted(self: Address, region: ActorRef, typeName: String, isProxy: Boolean): Unit = record("shardRegionStarted", self, region, typeName, isProxy)
  override def shardRegionShardUpdates(self: Address, region: ActorRef, typeName: String, size: Int): Unit = record("shardRegionShardUpdates", self, typeName, size)
  override def shardRegionMessageDelivered(self: Address, region: ActorRef, typeName: String, message: Any, sender: ActorRef): Unit = record("shardRegionMessageDelivered", self, typeName, message)
  override def clusterEvent(self: Address, event: Any): Unit = record("clusterEvent", self, event)
  override def clusterJoinSeedNodesTimedOut(self: Address, seedNodes: ju.List[Address], attempt: Int): Unit = record("clusterJoinSeedNodesTimedOut", self, seedNodes, attempt)
  override def clusterSingletonManagerBecameOldest(self: Address, manager: ActorRef): Unit = record("clusterSingletonManagerBecameOldest", self, manager)
  override def splitBrainResolverDecision(self: Address, decision: String, nodes: ju.Set[Address], unreachable: ju.Set[Address]): Unit = record("splitBrainResolverDecision", self, decision, nodes, unreachable)

  /**
   * The returned "ask" is the context that later reaches askCompleted, which records it last, so a
   * completed ask ends in ",ask)". The timeout is not recorded.
   */
  def askStarted(actor: ActorRef, message: Any, timeout: Timeout): AnyRef = { record("askStarted", actor, message); "ask" }
  def askCompleted(actor: ActorRef, message: Any, reply: Any, context: Any): Unit = record("askCompleted", actor, message, reply, context)
  /**
   * Timed-out asks leave no event.
   */
  def askTimedOut(actor: ActorRef, message: Any, timeout: Timeout, context: Any): Unit = ()

  // the actor callbacks, which this test does not look at
  def systemStarted(system: ActorSystem): Unit = ()
  def systemShutdown(system: ActorSystem): Unit = ()
  def actorCreated(actor: ActorRef, dispatcher: MessageDispatcher): Unit = ()
  def actorStarted(actor: ActorRef): Unit = ()
  def actorStopped(actor: ActorRef): Unit = ()
  /**
   * Callbacks that return a context give null, so no context travels with the message.
   */
  def actorTold(recipient: ActorRef, message: Any, sender: ActorRef): AnyRef = null
  def actorReceived(actor: ActorRef, message: Any, sender: ActorRef, toldContext: Any): AnyRef = null
  def actorCompleted(actor: ActorRef, message: Any, sender: ActorRef, context: Any): Unit = ()
  def systemMessageSent(recipient: ActorRef, message: SystemMessage): AnyRef = null
  def systemMessageReceived(actor: ActorRef, message: SystemMessage, sentContext: Any): AnyRef = null
  def systemMessageCompleted(actor: ActorRef, message: SystemMessage, context: Any): Unit = ()
  def eventActorFailure(actor: ActorRef, cause: Throwable): Unit = ()
  def eventLogError(error: Logging.Error): Unit = ()
  def eventLogWarning(warning: Logging.Warning): Unit = ()
  def eventUnhandled(recipient: ActorRef, message: Any, sender: ActorRef): Unit = ()
  def eventDeadLetter(recipient: ActorRef, message: Any, sender: ActorRef): Unit = ()
  def actorMessageDropped(recipient: ActorRef, message: Any, sender: ActorRef): Unit = ()
  def actorStashed(actor: ActorRef, message: Any, sender: ActorRef): Unit = ()
  def actorUnstashed(actor: ActorRef, count: Int): Unit = ()
  def actorStashCleared(actor: ActorRef, count: Int): Unit = ()
  def actorStashCleared(actor: ActorRef): Unit = ()
  def actorRouted(router: ActorRef, message: Any, sender: ActorRef, toldContext: Any): Unit = ()
  def dispatcherCreated(dispatcher: MessageDispatcher): AnyRef = null
  def dispatcherStarted(dispatcher: MessageDispatcher, context: Any): Unit = ()
  def dispatcherInhabitants(dispatcher: MessageDispatcher, inhabitants: Long, context: Any): Unit = ()
  def dispatcherExecute(dispatcher: MessageDispatcher, context: Any): Unit = ()
  def dispatcherShutdown(dispatcher: MessageDispatcher, context: Any): Unit = ()
  def mailboxScheduled(actor: ActorRef): Unit = ()
  def mailboxRunStarted(actor: ActorRef): Unit = ()
  def mailboxRunCompleted(actor: ActorRef): Unit = ()
  def mailboxIdle(actor: ActorRef): Unit = ()
  def messageBuffered(message: Any, sender: ActorRef): AnyRef = null
  def messageUnbuffered(message: Any, sender: ActorRef, context: Any): Unit = ()
}

object RecordingCluster {
  /**
   * The system argument is unused; each call returns a new recorder.
   */
  def create(system: ActorSystem): ClusterInstrumentation = new RecordingCluster
}

/** The ClusterInstrumentation of akka.cluster.instrumentations. */
class RecordingCluster extends EmptyClusterInstrumentation {
  /**
   * The cluster. prefix separates this decision from the one RecordingRemote records under the
   * bare name, so a regex that must match a whole event matches only one of them.
   */
  override def splitBrainResolverDecision(self: Address, decision: String, nodes: ju.Set[Address], unreachable: ju.Set[Address]): Unit =
    record("cluster.splitBrainResolverDecision", self, decision, nodes, unreachable)
}
