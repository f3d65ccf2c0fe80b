package akka.actor.dungeon

import scala.collection.immutable

import akka.actor.{ ActorCell, ActorRef }
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Code placed in FaultHandling: finishTerminate reports the actor stopped (before its fields are
 * cleared), handleInvokeFailure reports the failure that supervision is about to handle.
 */
private[akka] trait InstrumentedFaultHandling { this: ActorCell =>

  def callActorStopped(): Unit =
    if (ActorInstrumentation.isEnabled(system)) systemImpl.instrumentation.actorStopped(self)

  def callEventActorFailure(childrenNotToSuspend: immutable.Iterable[ActorRef], failure: Throwable): Unit =
    if (ActorInstrumentation.isEnabled(system)) systemImpl.instrumentation.eventActorFailure(self, failure)
}
