package akka.cluster

import akka.actor.{ ActorSystemImpl, Props }
import cinnamon.instrument.akka.RemoteInstrumentation

abstract class InstrumentedClusterActorRefProvider extends ClusterActorRefProvider(null, null, null, null) {

  def cnmInstrumented: Boolean = true

  /**
   * Runs at the end of init, when the Cluster extension has started: a system whose
   * instrumentation is a RemoteInstrumentation gets a ClusterListener.
   */
  def registerListener(system: ActorSystemImpl): Unit = system.instrumentation match {
    case ri: RemoteInstrumentation ⇒
      system.systemActorOf(Props(classOf[ClusterListener], ri, system.cnmSelfAddress), "cnmClusterListener")
    case _ ⇒
  }
}
