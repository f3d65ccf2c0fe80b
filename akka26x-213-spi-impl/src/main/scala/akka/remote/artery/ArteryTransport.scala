/*
 * Runs the original quarantine first, then, only when the system's instrumentation is a
 * RemoteInstrumentation, reports this transport's default address, the remote address, the uid and
 * the reason.
 */
package akka.remote.artery

import akka.actor.{ Address, ExtendedActorSystem }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Template of Akka's ArteryTransport: a quarantined node is reported.
 */
abstract class ArteryTransport {
  def system: ExtendedActorSystem
  def defaultAddress: Address

  def aroundQuarantine(remoteAddress: Address, uid: Option[Long], reason: String, harmless: Boolean): Unit = {
    OriginalMethod.callVoid()
    system.instrumentation match {
      // A missing uid is reported as 0L, and the harmless flag is not passed on.
      case r: RemoteInstrumentation ⇒ r.remoteNodeQuarantined(defaultAddress, remoteAddress, if (uid.isDefined) uid.get else 0L, reason)
      case _                        ⇒
    }
  }
}
