package akka.remote.instrument

import java.nio.ByteBuffer
import java.util.Arrays

import akka.actor.{ ActorRef, ExtendedActorSystem }
import akka.remote.EndpointManager.Send
import akka.remote.Ack
import akka.remote.transport.AkkaPduCodec.Message
import akka.util.ByteString
import cinnamon.instrument.akka.{ ActorInstrumentation, RemoteInstrumentation }
import cinnamon.instrument.akka.remote.InstrumentationProtocol.InstrumentedMessage
import cinnamon.instrument.akka.remote.InstrumentedMessageProtobuf

/**
 * What the current thread sends or receives over classic remoting. The endpoint writer names the
 * Send that it writes, and the codec appends the Send's context to the PDU. The endpoint reader
 * names its system, the codec reads the context back from the PDU, and the dispatcher names the
 * recipient; the message is reported once it is deserialized, before it is delivered.
 */
final class RemoteContext {
  var send: Send = _
  var sendStarted: Long = _
  var received: Boolean = _
  var receivedContext: AnyRef = _
  var receivedSize: Int = _
  var recipient: ActorRef = _
  var sender: ActorRef = _
}

object RemoteContext {

  /**
   * The room that a serialized context gets.
   */
  final val MaxContextSize = 4096

  val localSystem: ThreadLocal[ExtendedActorSystem] = new ThreadLocal[ExtendedActorSystem]

  private val current: ThreadLocal[RemoteContext] = new ThreadLocal[RemoteContext]

  def get: RemoteContext = {
    var remoteContext = current.get
    if (remoteContext eq null) {
      remoteContext = new RemoteContext
      current.set(remoteContext)
    }
    remoteContext
  }

  private def instrumentation: RemoteInstrumentation = {
    val system = localSystem.get
    if (system eq null) null
    else system.instrumentation match {
      case r: RemoteInstrumentation ⇒ r
      case _                        ⇒ null
    }
  }

  def sendingWith(system: ExtendedActorSystem, send: Send): Unit = {
    localSystem.set(system)
    val remoteContext = get
    remoteContext.send = send
    remoteContext.sendStarted = System.nanoTime
  }

  /**
   * The PDU of the Send being written, followed by the Send's context when it has one; the Send
   * is reported as sent with the size of the result.
   */
  def messageConstructed(pdu: ByteString): ByteString = {
    val remoteContext = get
    val send = remoteContext.send
    val r = instrumentation
    if ((send eq null) || (r eq null)) pdu
    else {
      remoteContext.send = null
      val context = Send.getContext(send)
      val buffer = ByteBuffer.allocate(MaxContextSize)
      r.remoteSerializeContext(context, buffer)
      val result =
        if (buffer.position() == 0) pdu
        else pdu ++ InstrumentedMessageProtobuf.encode(r.remoteIdentifier, Arrays.copyOf(buffer.array, buffer.position()))
      val time = if (r.remoteSerializationTimingEnabled) System.nanoTime - remoteContext.sendStarted else 0L
      r.remoteMessageSent(send.message, context, result.size, time)
      result
    }
  }

  /**
   * Reads the context that the PDU of a decoded message carries.
   */
  def messageDecoded(pdu: ByteString, decoded: (Option[Ack], Option[Message])): (Option[Ack], Option[Message]) = {
    val r = instrumentation
    if ((r ne null) && decoded._2.isDefined) {
      val remoteContext = get
      val message = InstrumentedMessage.parseFrom(pdu.asByteBuffer)
      val bytes = message.getCnmContext
      remoteContext.receivedContext =
        if (message.getCnmId == r.remoteIdentifier && !bytes.isEmpty) r.remoteDeserializeContext(bytes.asReadOnlyByteBuffer, bytes.size)
        else ActorInstrumentation.EMPTY_CONTEXT
      remoteContext.receivedSize = pdu.size
      remoteContext.received = true
    }
    decoded
  }

  def dispatching(recipient: ActorRef, sender: ActorRef): Unit = {
    val remoteContext = get
    remoteContext.recipient = recipient
    remoteContext.sender = sender
  }

  /**
   * Reports the received message, once, with the context that its PDU carried.
   */
  def messageDeserialized(message: AnyRef, time: Long): Unit = {
    val remoteContext = get
    val r = instrumentation
    if (remoteContext.received && (r ne null)) {
      remoteContext.received = false
      r.remoteMessageReceived(remoteContext.recipient, message, remoteContext.sender, remoteContext.receivedContext,
        remoteContext.receivedSize, if (r.remoteSerializationTimingEnabled) time else 0L)
      remoteContext.receivedContext = ActorInstrumentation.EMPTY_CONTEXT
    }
  }
}
