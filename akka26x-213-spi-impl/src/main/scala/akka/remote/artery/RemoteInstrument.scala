package akka.remote.artery

import java.nio.ByteBuffer

import cinnamon.instrument.akka.RemoteInstrumentation

import akka.actor.ActorRef

/**
 * INTERNAL API: Instrument carrier with low (remote message) overhead.
 */
private[remote] final class CinnamonArteryRemoteInstrument(instrumentation: RemoteInstrumentation)
  extends RemoteInstrument {

  implicit private val byteOrder = java.nio.ByteOrder.BIG_ENDIAN

  override val identifier: Byte = 0

  override val serializationTimingEnabled: Boolean =
    instrumentation.remoteSerializationTimingEnabled

  /**
   * Writes the identifier, a 4-byte length and then the context bytes. The length is not known
   * until the context is serialized, so a placeholder is patched afterwards.
   */
  def remoteWriteMetadata(buffer: ByteBuffer, envelope: OutboundEnvelope): Unit = {
    val context = envelope.context
    val initialPos = buffer.position()
    buffer.putInt(instrumentation.remoteIdentifier)

    val lengthPos = buffer.position()
    buffer.putInt(0) // placeholder for length
    val start = buffer.position()

    // write context
    instrumentation.remoteSerializeContext(context, buffer)

    val length = buffer.position - start
    // An empty context leaves no bytes at all. Rewinding to initialPos drops both the identifier
    // and the length placeholder.
    if (length > 0) {
      // update length section
      buffer.putInt(lengthPos, length)
    } else {
      // backtrack to not write identifier if no content
      buffer.position(initialPos)
    }
  }

  override def remoteWriteMetadata(recipient: ActorRef, message: Object, sender: ActorRef, buffer: ByteBuffer): Unit =
    ??? // not used, the envelope variant of remoteWriteMetadata is used instead

  def remoteMessageSent(envelope: OutboundEnvelope, size: Int, time: Long): Unit =
    instrumentation.remoteMessageSent(envelope.message, envelope.context, size, time)

  override def remoteMessageSent(recipient: ActorRef, message: Object, sender: ActorRef, size: Int, time: Long): Unit =
    ??? // not used, the envelope variant of remoteMessageSent is used instead

  def remoteReadMetadata(buffer: ByteBuffer, envelope: InboundEnvelope): Unit = {
    val id = buffer.getInt
    // Length and context are read only when the identifier matches this instrumentation's
    // remoteIdentifier.
    if (id == instrumentation.remoteIdentifier) {
      val length = buffer.getInt
      // The end is computed before deserializing, so the position can be moved past the whole
      // section even if the deserializer reads fewer bytes.
      val end = buffer.position + length

      // read context
      val context = instrumentation.remoteDeserializeContext(buffer, length)
      envelope.setContext(context)
      // in case serializer did not read all bytes
      buffer.position(end)
    }
  }

  override def remoteReadMetadata(recipient: ActorRef, message: Object, sender: ActorRef, buffer: ByteBuffer): Unit =
    ??? // not used, the envelope variant of remoteReadMetadata is used instead

  def remoteMessageReceived(envelope: InboundEnvelope, size: Int, time: Long): Unit =
    // An absent recipient or sender is passed as null.
    instrumentation.remoteMessageReceived(envelope.recipient.orNull, envelope.message, envelope.sender.orNull, envelope.context, size, time)

  override def remoteMessageReceived(recipient: ActorRef, message: Object, sender: ActorRef, size: Int, time: Long): Unit =
    ??? // not used, the envelope variant of remoteMessageReceived is used instead
}
