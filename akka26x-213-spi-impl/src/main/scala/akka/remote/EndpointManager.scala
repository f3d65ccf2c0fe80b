package akka.remote

import akka.actor.{ ActorRef, NoSerializationVerificationNeeded }
import akka.util.OptionVal
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Template of Akka's EndpointManager messages. Send and its companion replace Akka's: the same
 * case class, but not final, so that an InstrumentedSend can carry the context of the remote tell.
 */
object EndpointManager {

  sealed trait RemotingCommand extends NoSerializationVerificationNeeded

  case class Send(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef, seqOpt: Option[SeqNo] = None)
    extends RemotingCommand with HasSequenceNumber {
    override def toString = s"Remote message $senderOption -> $recipient"

    // This MUST throw an exception to indicate that we attempted to put a nonsequenced message in one of the
    // acknowledged delivery buffers
    def seq = seqOpt.get
  }

  object Send {

    /**
     * A Send with the context that the instrumentation returned for the remote tell; its copies
     * keep it.
     */
    final class InstrumentedSend(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef, seqOpt: Option[SeqNo], val context: AnyRef)
      extends Send(message, senderOption, recipient, seqOpt) {
      override def copy(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef, seqOpt: Option[SeqNo]): Send =
        new InstrumentedSend(message, senderOption, recipient, seqOpt, context)
    }

    def apply(message: Any, senderOption: OptionVal[ActorRef], recipient: RemoteActorRef, context: AnyRef): Send =
      new InstrumentedSend(message, senderOption, recipient, None, context)

    /**
     * The context carried by the Send, or EMPTY_CONTEXT.
     */
    def getContext(send: Send): AnyRef = send match {
      case s: InstrumentedSend ⇒ s.context
      case _                   ⇒ ActorInstrumentation.EMPTY_CONTEXT
    }
  }
}
