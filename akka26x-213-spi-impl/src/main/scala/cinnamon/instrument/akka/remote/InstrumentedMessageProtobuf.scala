/*
 * Serializes an identifier and context bytes into an InstrumentedMessage protobuf, copying the
 * context and returning the encoded bytes as an Akka ByteString.
 */
package cinnamon.instrument.akka.remote

import akka.util.ByteString
import cinnamon.instrument.akka.remote.InstrumentationProtocol._

/**
 * Protobuf encoding of Instrumented messages.
 */
object InstrumentedMessageProtobuf {
  def encode(identifier: Int, context: Array[Byte]): ByteString = {
    ByteString(InstrumentedMessage.newBuilder().
      setCnmId(identifier).
      setCnmContext(akka.protobufv3.internal.ByteString.copyFrom(context)).
      build().toByteArray)
  }
}
