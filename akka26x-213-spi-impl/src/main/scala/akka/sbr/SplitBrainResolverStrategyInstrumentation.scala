/*
 * Runs the original decide method through OriginalMethod.callTyped, then reports its result when
 * an actor system is stored and its instrumentation is a RemoteInstrumentation. The report carries
 * the own address, the decision text and two hash sets of node and unreachable addresses.
 * Duplicate addresses collapse in those sets.
 */
package akka.sbr

import akka.actor.{ActorSystem, ActorSystemImpl, Address}
import akka.cluster.{Member, UniqueAddress}
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation
import com.calvotor.akka.sbr.SplitBrainResolver

import scala.collection.immutable
import scala.collection.immutable.Set

class SplitBrainResolverStrategyInstrumentation {
  var _actorSystem: ActorSystem = ???

  def nodes: Set[UniqueAddress] = ???

  def unreachable: Set[UniqueAddress] = ???

  def members: immutable.SortedSet[Member] = ???

  def aroundDecide(): SplitBrainResolver.Decision = {
    val decision = OriginalMethod.callTyped[SplitBrainResolver.Decision]()
    // When null, reporting is skipped and the decision is still returned.
    if (_actorSystem != null) {
      try {
        val actorSystemImpl = _actorSystem.asInstanceOf[ActorSystemImpl]
        val instrumentation = actorSystemImpl.instrumentation
        if (instrumentation.isInstanceOf[RemoteInstrumentation]) {
          val nodeAddresses = new java.util.HashSet[Address]()
          // Loops rather than closures, since only this method is copied into the strategies.
          try {
            val nodes = this.nodes.iterator
            while (nodes.hasNext) nodeAddresses.add(nodes.next().address)
          } catch {
            // When the nodes accessor is missing at runtime, addresses come from members instead.
            case _: NoSuchMethodError =>
              val members = this.members.iterator
              while (members.hasNext) nodeAddresses.add(members.next().address)
          }
          val unreachableNodeAddresses = new java.util.HashSet[Address]()
          val unreachable = this.unreachable.iterator
          while (unreachable.hasNext) unreachableNodeAddresses.add(unreachable.next().address)
          instrumentation.asInstanceOf[RemoteInstrumentation].splitBrainResolverDecision(
            actorSystemImpl.cnmSelfAddress, decision.toString, nodeAddresses, unreachableNodeAddresses
          )
        }
      } catch {
        // Exceptions, such as a failed cast to ActorSystemImpl, are dropped so the decision still
        // reaches the caller.
        case t: Exception => // ignore
      }
    }

    decision
  }
}
