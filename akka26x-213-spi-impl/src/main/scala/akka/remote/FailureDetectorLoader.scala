package akka.remote

import akka.actor.{ ActorSystem, ActorSystemImpl }
import cinnamon.agent.api.OriginalMethod
import com.typesafe.config.Config

/**
 * Template of Akka's FailureDetectorLoader object: a phi accrual detector that it loads learns
 * its actor system.
 */
object FailureDetectorLoader {

  def aroundLoad(fqcn: String, config: Config, system: ActorSystem): FailureDetector = {
    val detector = OriginalMethod.callTyped[FailureDetector]()
    detector match {
      case phiAccrual: PhiAccrualFailureDetector ⇒ system match {
        case impl: ActorSystemImpl ⇒ phiAccrual._actorSystemImpl = impl
        case _                     ⇒
      }
      case _ ⇒
    }
    detector
  }
}
