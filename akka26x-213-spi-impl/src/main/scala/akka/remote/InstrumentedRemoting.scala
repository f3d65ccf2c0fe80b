/*
 * Adds instrumentation hooks to remote sending and quarantining. send asks the system's
 * instrumentation, when it is a RemoteInstrumentation, for a context, using separate callbacks for
 * system messages and ordinary messages. It forwards the message with that context inside an
 * EndpointManager.Send to the endpoint manager, and throws when there is none. aroundQuarantine
 * runs the original method first and only then reports the quarantined node.
 */
package akka.remote

import akka.actor._
import akka.dispatch.sysmsg.SystemMessage
import akka.util.OptionVal
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.{ ActorInstrumentation, RemoteInstrumentation }

/**
 * Wrapper for [[akka.remote.Remoting]] that adds Cinnamon instrumentation.
 */
private[remote] class InstrumentedRemoting(_system: ExtendedActorSystem, _provider: RemoteActorRefProvider)
  extends Remoting(_system, _provider) {

  // stands in for the private endpointManager of Remoting
  private def endpointManager: Option[ActorRef] = None

  override def send(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef): Unit = {
    val context = system.instrumentation match {
      case r: RemoteInstrumentation ⇒
        message match {
          case sm: SystemMessage ⇒ r.remoteSystemMessageSent(recipient, sm)
          // An absent sender is reported to instrumentation as deadLetters, while the tell below
          // uses Actor.noSender instead.
          case m                 ⇒ r.remoteActorTold(recipient, m, if (senderOption.isDefined) senderOption.get else system.deadLetters)
        }
      // Without remote instrumentation, the empty context is attached, so every Send still carries
      // a context.
      case _ ⇒
        ActorInstrumentation.EMPTY_CONTEXT
    }

    val s = if (senderOption.isDefined) senderOption.get else Actor.noSender

    endpointManager match {
      case Some(manager) ⇒ manager.tell(EndpointManager.Send(message, senderOption, recipient, context), s)
      case None          ⇒ throw new RemoteTransportExceptionNoStackTrace("Attempted to send remote message but Remoting is not running.", null)
    }
  }

  def aroundQuarantine(remoteAddress: Address, uid: Option[Long], reason: String): Unit = {
    // The notification below comes only after the original call returns; if that call throws,
    // instrumentation is not told.
    OriginalMethod.callVoid()

    // notify instrumentation
    system.instrumentation match {
      // A missing uid is reported as 0 (no getOrElse: its lambda would not be copied with this wrapper).
      case r: RemoteInstrumentation ⇒ r.remoteNodeQuarantined(defaultAddress, remoteAddress, if (uid.isDefined) uid.get else 0L, reason)
      case _                        ⇒ //ignore
    }
  }

}
