package akka.actor

import akka.dispatch.Envelope
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Template of Akka's Cell. Its sendMessage(message, sender) replaces Akka's: with an enabled
 * instrumentation the envelope carries the context that actorTold returns, which ActorCell hands
 * to actorReceived.
 */
private[akka] trait Cell {
  def self: ActorRef
  def system: ActorSystem
  def systemImpl: ActorSystemImpl
  def sendMessage(msg: Envelope): Unit

  final def sendMessage(message: Any, sender: ActorRef): Unit = {
    val impl = systemImpl
    if (ActorInstrumentation.isEnabled(impl)) {
      // Envelope.apply checks for a null message and puts deadLetters in place of no sender.
      val envelope = Envelope(message, sender, impl)
      val context = impl.instrumentation.actorTold(self, envelope.message, envelope.sender)
      sendMessage(Envelope.withContext(envelope, context))
    } else sendMessage(Envelope(message, sender, impl))
  }
}
