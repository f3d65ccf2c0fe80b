/*
 * Artery runs four hooks per instrument: serialize, deserialize, sent and received. Each wrapper
 * here sends CinnamonArteryRemoteInstrument's calls to that instrument's own envelope-taking
 * methods and runs the original for any other instrument. aroundCreate adds that instrument to the
 * list only when the system's instrumentation is a RemoteInstrumentation, so the other wrappers
 * meet it only in that case.
 */
package akka.remote.artery

import java.nio.ByteBuffer

import akka.actor.ExtendedActorSystem
import akka.event.LoggingAdapter
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

/**
 * Template of Akka's RemoteInstruments: CinnamonArteryRemoteInstrument is handed the envelope
 * itself, which carries the context; other instruments run as before. The metadata framing of
 * serializeInstrument stays Akka's: a key and length word in front of what the instrument wrote.
 */
final class RemoteInstruments {

  def aroundSerializeInstrument(instrument: RemoteInstrument, outboundEnvelope: OutboundEnvelope, buffer: ByteBuffer): Unit =
    instrument match {
      case cinnamon: CinnamonArteryRemoteInstrument ⇒
        // A four-byte placeholder is written at startPos, then the instrument writes its data
        // after it. If it wrote nothing, the buffer is rewound to startPos, so no empty entry is
        // left. Otherwise the placeholder is overwritten with the identifier and the data length.
        // For example, with startPos 10, dataPos 14 and endPos 30, the length is 16.
        val startPos = buffer.position()
        buffer.putInt(0)
        val dataPos = buffer.position()
        cinnamon.remoteWriteMetadata(buffer, outboundEnvelope)
        val endPos = buffer.position()
        if (endPos == dataPos) buffer.position(startPos)
        else buffer.putInt(startPos, RemoteInstruments.combineKeyLength(cinnamon.identifier, endPos - dataPos))
      case _ ⇒ OriginalMethod.callVoid()
    }

  def aroundDeserializeInstrument(instrument: RemoteInstrument, inboundEnvelope: InboundEnvelope, buffer: ByteBuffer): Unit =
    instrument match {
      case cinnamon: CinnamonArteryRemoteInstrument ⇒ cinnamon.remoteReadMetadata(buffer, inboundEnvelope)
      case _                                        ⇒ OriginalMethod.callVoid()
    }

  def aroundMessageSentInstrument(instrument: RemoteInstrument, outboundEnvelope: OutboundEnvelope, size: Int, time: Long): Unit =
    instrument match {
      case cinnamon: CinnamonArteryRemoteInstrument ⇒ cinnamon.remoteMessageSent(outboundEnvelope, size, time)
      case _                                        ⇒ OriginalMethod.callVoid()
    }

  def aroundMessageReceivedInstrument(instrument: RemoteInstrument, inboundEnvelope: InboundEnvelope, size: Int, time: Long): Unit =
    instrument match {
      case cinnamon: CinnamonArteryRemoteInstrument ⇒ cinnamon.remoteMessageReceived(inboundEnvelope, size, time)
      case _                                        ⇒ OriginalMethod.callVoid()
    }
}

object RemoteInstruments {
  def combineKeyLength(k: Byte, l: Int): Int = ???

  /**
   * The configured instruments, and CinnamonArteryRemoteInstrument when the system's
   * instrumentation is a RemoteInstrumentation.
   */
  def aroundCreate(system: ExtendedActorSystem, log: LoggingAdapter): Vector[RemoteInstrument] = {
    // The configured instruments come first, so the appended instrument always runs after them.
    val instruments = OriginalMethod.callTyped[Vector[RemoteInstrument]]()
    system.instrumentation match {
      case r: RemoteInstrumentation ⇒ instruments :+ new CinnamonArteryRemoteInstrument(r)
      case _                        ⇒ instruments
    }
  }
}
