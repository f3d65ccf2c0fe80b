package akka.remote.artery

import akka.actor.{ ActorRef, InternalActorRef, NoSerializationVerificationNeeded }
import akka.util.OptionVal

/**
 * Template of Akka's InboundEnvelope with the accessors of the context that it carries, which
 * the agent adds to the trait.
 */
private[remote] trait InboundEnvelope extends NoSerializationVerificationNeeded {
  def recipient: OptionVal[InternalActorRef]
  def sender: OptionVal[ActorRef]
  def message: AnyRef

  def context: AnyRef
  def setContext(context: AnyRef): Unit
}
