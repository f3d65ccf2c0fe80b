package akka.remote.artery

import akka.actor.{ ActorRef, NoSerializationVerificationNeeded }
import akka.remote.RemoteActorRef
import akka.util.OptionVal

/**
 * Template of Akka's OutboundEnvelope with the accessors of the context that it carries, which
 * the agent adds to the trait.
 */
private[remote] trait OutboundEnvelope extends NoSerializationVerificationNeeded {
  def recipient: OptionVal[RemoteActorRef]
  def message: AnyRef
  def sender: OptionVal[ActorRef]

  def context: AnyRef
  def setContext(context: AnyRef): Unit
}
