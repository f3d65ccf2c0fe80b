/*
 * After the original heartbeat, looks up the resource's detector. A phi accrual detector is given
 * the resource as its remote address when that resource is an Address, and each heartbeat is then
 * reported to a RemoteInstrumentation together with the system's own address.
 */
package akka.remote

import akka.actor.Address
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Wrapper for [[akka.remote.DefaultFailureDetectorRegistry]]: the phi accrual detector of the
 * resource learns its address, and each heartbeat is reported.
 */
private[akka] class InstrumentedDefaultFailureDetectorRegistry[A] extends DefaultFailureDetectorRegistry[A](null) {

  def aroundHeartbeat(resource: A): Unit = {
    // The original runs first, so the lookup can see a detector that this heartbeat just
    // registered.
    OriginalMethod.callVoid()
    failureDetector(resource) match {
      case Some(detector: PhiAccrualFailureDetector) ⇒
        if (detector.remoteAddress eq null) resource match {
          case address: Address ⇒ detector.remoteAddress = address
          case _                ⇒
        }
        val system = detector._actorSystemImpl
        // No report is made when FailureDetectorLoader never set the detector's system, or when
        // the resource is not an Address.
        if ((system ne null) && (detector.remoteAddress ne null)) system.instrumentation match {
          case r: RemoteInstrumentation ⇒ r.remoteFailureDetectorHeartbeat(system.cnmSelfAddress, detector.remoteAddress)
          case _                        ⇒
        }
      case _ ⇒
    }
  }
}
