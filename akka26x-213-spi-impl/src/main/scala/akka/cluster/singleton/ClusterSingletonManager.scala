package akka.cluster.singleton

import akka.actor.{ Actor, ActorSystemImpl, FSM }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Template of Akka's ClusterSingletonManager: when the manager goes to the Oldest state, that is
 * when this node takes the singleton, the system's RemoteInstrumentation is told.
 */
class ClusterSingletonManager extends Actor {
  def receive = ???

  def aroundGotoOldest(): FSM.State[_, _] = {
    val state = OriginalMethod.callTyped[FSM.State[_, _]]()
    val system = context.system.asInstanceOf[ActorSystemImpl]
    system.instrumentation match {
      case ri: RemoteInstrumentation ⇒ ri.clusterSingletonManagerBecameOldest(system.cnmSelfAddress, self)
      case _                         ⇒
    }
    state
  }
}
