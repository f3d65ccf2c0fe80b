package akka.dispatch

import akka.actor.{ Actor, ActorRef, ActorSystem, InvalidMessageException }
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Replaces Akka's Envelope: the same case class, but not final, so that an InstrumentedEnvelope
 * can carry the context of the tell.
 */
case class Envelope private[akka] (message: Any, sender: ActorRef)

object Envelope {

  /**
   * An envelope with the context that the instrumentation returned when the message was told.
   */
  final class InstrumentedEnvelope(message: Any, sender: ActorRef, val context: AnyRef) extends Envelope(message, sender)

  def apply(message: Any, sender: ActorRef, system: ActorSystem): Envelope = {
    if (message == null) {
      if (sender eq Actor.noSender) throw InvalidMessageException(s"Message is null.")
      else throw InvalidMessageException(s"Message sent from [$sender] is null.")
    }
    new Envelope(message, if (sender ne Actor.noSender) sender else system.deadLetters)
  }

  /**
   * The envelope with the context of its tell. Made here, so that the callers' code does not name
   * InstrumentedEnvelope, which the agent adds along with this object.
   */
  def withContext(envelope: Envelope, context: AnyRef): Envelope =
    new InstrumentedEnvelope(envelope.message, envelope.sender, context)

  /**
   * The context carried by the envelope, or EMPTY_CONTEXT.
   */
  def getContext(envelope: Envelope): AnyRef = envelope match {
    case e: InstrumentedEnvelope => e.context
    case _                       => ActorInstrumentation.EMPTY_CONTEXT
  }
}
