package akka.cluster

import akka.actor.{ Actor, ActorSystemImpl, Address }
import cinnamon.instrument.akka.RemoteInstrumentation

import scala.collection.immutable

/**
 * Template of Akka's JoinSeedNodeProcess: after each onReceiveTimeout, that is when no seed node
 * answered in time, the attempt is reported to the system's RemoteInstrumentation.
 */
class JoinSeedNodeProcess extends Actor {
  def receive = ???

  def afterOnReceiveTimeout(seedNodes: immutable.IndexedSeq[Address], attempt: Int): Unit = {
    val system = context.system.asInstanceOf[ActorSystemImpl]
    system.instrumentation match {
      case ri: RemoteInstrumentation ⇒
        val nodes = new java.util.ArrayList[Address](seedNodes.size)
        val it = seedNodes.iterator
        while (it.hasNext) nodes.add(it.next())
        ri.clusterJoinSeedNodesTimedOut(system.cnmSelfAddress, nodes, attempt)
      case _ ⇒
    }
  }
}
