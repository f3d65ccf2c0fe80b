package akka.remote.transport

import akka.actor.{ ActorRef, Address }
import akka.remote.{ Ack, RemoteActorRefProvider, SeqNo, WireFormats }
import akka.remote.instrument.RemoteContext
import akka.remote.transport.AkkaPduCodec.Message
import akka.util.{ ByteString, OptionVal }

/**
 * Wrappers added to Akka's AkkaPduCodec; the endpoint writer and reader call them in place of
 * constructMessage and decodeMessage. The PDU of a message carries the context of its Send after
 * it, and the context is read back from a decoded PDU (see RemoteContext).
 */
abstract class InstrumentedAkkaPduCodec extends AkkaPduCodec {

  def aroundConstructMessage(localAddress: Address, recipient: ActorRef, serializedMessage: WireFormats.SerializedMessage,
                             senderOption: OptionVal[ActorRef], seqOption: Option[SeqNo], ackOption: Option[Ack]): ByteString = {
    // called through the trait, so that the copy in the trait itself calls the interface method
    val codec: AkkaPduCodec = this
    RemoteContext.messageConstructed(codec.constructMessage(localAddress, recipient, serializedMessage, senderOption, seqOption, ackOption))
  }

  def aroundDecodeMessage(raw: ByteString, provider: RemoteActorRefProvider, localAddress: Address): (Option[Ack], Option[Message]) = {
    val codec: AkkaPduCodec = this
    RemoteContext.messageDecoded(raw, codec.decodeMessage(raw, provider, localAddress))
  }
}

/**
 * The same wrappers, added to Akka's AkkaPduProtobufCodec object.
 */
abstract class InstrumentedAkkaPduProtobufCodec extends AkkaPduCodec {

  def aroundConstructMessage(localAddress: Address, recipient: ActorRef, serializedMessage: WireFormats.SerializedMessage,
                             senderOption: OptionVal[ActorRef], seqOption: Option[SeqNo], ackOption: Option[Ack]): ByteString = {
    val codec: AkkaPduCodec = this
    RemoteContext.messageConstructed(codec.constructMessage(localAddress, recipient, serializedMessage, senderOption, seqOption, ackOption))
  }

  def aroundDecodeMessage(raw: ByteString, provider: RemoteActorRefProvider, localAddress: Address): (Option[Ack], Option[Message]) = {
    val codec: AkkaPduCodec = this
    RemoteContext.messageDecoded(raw, codec.decodeMessage(raw, provider, localAddress))
  }
}
