package akka.remote

import akka.actor.{ ActorRef, Address, InternalActorRef }
import akka.remote.instrument.RemoteContext
import akka.util.OptionVal
import cinnamon.agent.api.OriginalMethod

/**
 * Wrapper for [[akka.remote.DefaultMessageDispatcher]] that names the recipient and sender of the
 * message it dispatches, for the report made once the message is deserialized.
 */
private[remote] class InstrumentedDefaultMessageDispatcher extends DefaultMessageDispatcher(null, null, null) {

  def aroundDispatch(recipient: InternalActorRef, recipientAddress: Address, serializedMessage: WireFormats.SerializedMessage,
                     senderOption: OptionVal[ActorRef]): Unit = {
    RemoteContext.dispatching(recipient, if (senderOption.isDefined) senderOption.get else null)
    OriginalMethod.callVoid()
  }
}
