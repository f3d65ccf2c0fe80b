package akka.cluster

import akka.actor.{ Address, UntypedAbstractActor }
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Added whole to the application: reports each member and reachability event of the cluster to
 * the system's RemoteInstrumentation. Started by ClusterActorRefProvider.init (see
 * InstrumentedClusterActorRefProvider); it has no anonymous classes, since only this class is
 * added.
 */
class ClusterListener(instrumentation: RemoteInstrumentation, selfAddress: Address) extends UntypedAbstractActor {

  override def preStart(): Unit =
    Cluster(context.system).subscribe(self, ClusterEvent.InitialStateAsEvents,
      classOf[ClusterEvent.MemberEvent], classOf[ClusterEvent.ReachabilityEvent])

  override def onReceive(message: Any): Unit = message match {
    case event: ClusterEvent.ClusterDomainEvent ⇒ instrumentation.clusterEvent(selfAddress, event)
    case _                                      ⇒
  }
}
