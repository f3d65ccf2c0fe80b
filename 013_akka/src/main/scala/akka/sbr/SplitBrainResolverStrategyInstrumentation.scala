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

  /**
   * The original decision is always returned unchanged. Any Exception raised while reporting is
   * swallowed so reporting cannot affect the decision.
   */
  def aroundDecide(): SplitBrainResolver.Decision = {
    val decision = OriginalMethod.callTyped[SplitBrainResolver.Decision]()
    // Nothing is reported until setActorSystem has set the actor system.
    if (_actorSystem != null) {
      try {
        val actorSystemImpl = _actorSystem.asInstanceOf[ActorSystemImpl]
        val instrumentation = actorSystemImpl.instrumentation
        if (instrumentation.isInstanceOf[RemoteInstrumentation]) {
          val nodeAddresses = new java.util.HashSet[Address]()
          try {
            this.nodes.foreach(n => nodeAddresses.add(n.address))
          } catch {
            // Where nodes cannot be linked, node addresses are taken from members instead.
            case _: NoSuchMethodError =>
              this.members.foreach(u => nodeAddresses.add(u.address))
          }
          val unreachableNodeAddresses = new java.util.HashSet[Address]()
          this.unreachable.foreach(u => unreachableNodeAddresses.add(u.address))
          instrumentation.asInstanceOf[RemoteInstrumentation].splitBrainResolverDecision(
            actorSystemImpl.cnmSelfAddress, decision.toString, nodeAddresses, unreachableNodeAddresses
          )
        }
      } catch {
        case t: Exception => // ignore
      }
    }

    decision
  }
}
