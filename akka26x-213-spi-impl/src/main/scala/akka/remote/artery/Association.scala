package akka.remote.artery

import akka.actor.ActorRef
import akka.dispatch.sysmsg.SystemMessage
import akka.remote.RemoteActorRef
import akka.util.OptionVal
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Template of Akka's Artery Association: the envelope of each message sent to the remote system
 * gets the context that the instrumentation returns for the remote tell or system message.
 */
class Association {
  def transport: ArteryTransport = ???

  def aroundCreateOutboundEnvelope(recipient: OptionVal[RemoteActorRef], message: Any, sender: OptionVal[ActorRef]): OutboundEnvelope = {
    val envelope = OriginalMethod.callTyped[OutboundEnvelope]()
    val system = transport.system
    system.instrumentation match {
      case r: RemoteInstrumentation ⇒
        val to = if (recipient.isDefined) recipient.get else null
        message match {
          case sm: SystemMessage ⇒ envelope.setContext(r.remoteSystemMessageSent(to, sm))
          // Instrumentation always gets an ActorRef, with deadLetters standing in for a missing sender.
          case m                 ⇒ envelope.setContext(r.remoteActorTold(to, m, if (sender.isDefined) sender.get else system.deadLetters))
        }
      case _ ⇒
    }
    envelope
  }
}
