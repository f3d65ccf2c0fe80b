package akka.remote.artery

import akka.actor.{ ActorRef, InternalActorRef }
import akka.remote.RemoteActorRef
import akka.util.OptionVal
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Templates of Akka's Artery envelopes and header builder: each gets the context of the message
 * it holds (the envelope traits are in their own files). The classes hold the context in a field
 * that is cleared when the pooled object is cleared.
 */
trait HeaderBuilder {
  def context: AnyRef
  def setContext(context: AnyRef): Unit
}

final class ReusableOutboundEnvelope extends OutboundEnvelope {
  private var _context: AnyRef = _

  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context
  def clearContext(): Unit = _context = ActorInstrumentation.EMPTY_CONTEXT

  /**
   * A copy keeps the context.
   */
  def aroundCopy(): OutboundEnvelope = {
    val copy = OriginalMethod.callTyped[OutboundEnvelope]()
    copy.setContext(_context)
    copy
  }

  def recipient: OptionVal[RemoteActorRef] = ???
  def message: AnyRef = ???
  def sender: OptionVal[ActorRef] = ???
}

final class ReusableInboundEnvelope extends InboundEnvelope {
  private var _context: AnyRef = _

  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context
  def clearContext(): Unit = _context = ActorInstrumentation.EMPTY_CONTEXT

  def recipient: OptionVal[InternalActorRef] = ???
  def message: AnyRef = ???
  def sender: OptionVal[ActorRef] = ???
}

final class HeaderBuilderImpl extends HeaderBuilder {
  private var _context: AnyRef = _

  def context: AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context
}
