// Stand-in for the commercial split brain resolver module (com.calvotor.akka.sbr), which cannot be
// had: a small resolver with the members the agent instruments, deciding from the cluster state
// it observes. Not the maker's code.
package com.calvotor.akka.sbr

import akka.actor.{ Actor, Address, Timers }
import akka.cluster.ClusterEvent._
import akka.cluster.{ Cluster, Member, UniqueAddress }

import scala.collection.immutable
import scala.concurrent.duration.FiniteDuration

object SplitBrainResolver {
  sealed trait Decision
  case object DownUnreachable extends Decision
  case object DownReachable extends Decision
  case object DownAll extends Decision

  /**
   * The cluster as this node sees it, which the resolver keeps up to date; decide() picks the
   * side to down.
   */
  abstract class Strategy {
    var members: immutable.SortedSet[Member] = immutable.SortedSet.empty
    var unreachable: immutable.Set[UniqueAddress] = immutable.Set.empty

    def nodes: immutable.Set[UniqueAddress] = members.map(_.uniqueAddress)

    def reachable: immutable.Set[UniqueAddress] = nodes -- unreachable

    def decide(): Decision
  }

  /** Keeps the side that has at least quorumSize nodes. */
  class StaticQuorum(quorumSize: Int) extends Strategy {
    def decide(): Decision = if (reachable.size >= quorumSize) DownUnreachable else DownReachable
  }

  /** Keeps the larger side; on a tie, the side with the lowest address. */
  class KeepMajority extends Strategy {
    def decide(): Decision =
      if (reachable.size != unreachable.size) { if (reachable.size > unreachable.size) DownUnreachable else DownReachable }
      else if (nodes.nonEmpty && reachable(nodes.min)) DownUnreachable
      else DownReachable
  }

  /** Keeps the side of the oldest member. */
  class KeepOldest extends Strategy {
    def decide(): Decision =
      if (members.nonEmpty && reachable(members.reduce((a, b) ⇒ if (b.isOlderThan(a)) b else a).uniqueAddress)) DownUnreachable
      else DownReachable
  }

  /** Keeps the side of the referee node, unless fewer than downAllIfLessThanNodes are left there. */
  class KeepReferee(referee: Address, downAllIfLessThanNodes: Int) extends Strategy {
    def decide(): Decision =
      if (!reachable.exists(_.address == referee)) DownReachable
      else if (reachable.size < downAllIfLessThanNodes) DownAll
      else DownUnreachable
  }

  class DownAllNodes extends Strategy {
    def decide(): Decision = DownAll
  }

  /** Keeps the side that holds the lease. */
  class LeaseMajority(acquireLease: () ⇒ Boolean) extends Strategy {
    def decide(): Decision = if (acquireLease()) DownUnreachable else DownReachable
  }

  private case object Stable
}

/**
 * Follows the members and their reachability; when nothing changed for stableAfter and some node
 * is unreachable, the leader asks the strategy and downs the side it decides on.
 */
class SplitBrainResolver(stableAfter: FiniteDuration, strategy: SplitBrainResolver.Strategy) extends Actor with Timers {
  import SplitBrainResolver._

  private val cluster = Cluster(context.system)

  override def preStart(): Unit =
    cluster.subscribe(self, InitialStateAsEvents, classOf[MemberEvent], classOf[ReachabilityEvent])

  override def postStop(): Unit = cluster.unsubscribe(self)

  def receive: Receive = {
    case MemberRemoved(member, _) ⇒
      strategy.members = strategy.members.filterNot(_.uniqueAddress == member.uniqueAddress)
      strategy.unreachable -= member.uniqueAddress
      changed()
    case event: MemberEvent ⇒
      strategy.members = strategy.members.filterNot(_.uniqueAddress == event.member.uniqueAddress) + event.member
      changed()
    case UnreachableMember(member) ⇒
      strategy.unreachable += member.uniqueAddress
      changed()
    case ReachableMember(member) ⇒
      strategy.unreachable -= member.uniqueAddress
      changed()
    case Stable if strategy.unreachable.nonEmpty && cluster.state.leader.contains(cluster.selfAddress) ⇒
      val toDown = strategy.decide() match {
        case DownUnreachable ⇒ strategy.unreachable
        case DownReachable   ⇒ strategy.reachable
        case DownAll         ⇒ strategy.nodes
      }
      toDown.foreach(node ⇒ cluster.down(node.address))
    case Stable ⇒
  }

  private def changed(): Unit = timers.startSingleTimer(Stable, Stable, stableAfter)
}
