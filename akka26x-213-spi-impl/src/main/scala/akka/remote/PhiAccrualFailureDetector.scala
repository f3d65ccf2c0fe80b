package akka.remote

import akka.actor.{ ActorSystemImpl, Address }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Template of Akka's PhiAccrualFailureDetector: the system that loaded it and the address that it
 * watches (set on its first heartbeat), and the wrapper that reports each phi it computes.
 */
class PhiAccrualFailureDetector {
  var _actorSystemImpl: ActorSystemImpl = _
  var remoteAddress: Address = _

  def aroundPhi(timestamp: Long): Double = {
    val phi = OriginalMethod.callDouble()
    if ((_actorSystemImpl ne null) && (remoteAddress ne null)) _actorSystemImpl.instrumentation match {
      case r: RemoteInstrumentation ⇒ r.remoteFailureDetectorPhi(_actorSystemImpl.cnmSelfAddress, remoteAddress, phi)
      case _                        ⇒
    }
    phi
  }
}
