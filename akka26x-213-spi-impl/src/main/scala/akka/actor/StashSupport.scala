package akka.actor

import scala.collection.immutable

import akka.dispatch.Envelope
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Template of Akka's StashSupport: stash, prepend, unstash, unstashAll and clearStash report to
 * the instrumentation. The stashed envelopes keep the context of their tell.
 */
private[akka] trait StashSupport {
  private[akka] def actorCell: ActorCell
  def akka$actor$StashSupport$$theStash: Vector[Envelope]
  def akka$actor$StashSupport$$theStash_=(stash: Vector[Envelope]): Unit

  /**
   * Placed before stash returns: the current message is then the stash's last. Like all code
   * that the agent places into a method, it keeps no locals, which would take the method's slots.
   */
  def callActorStashed(): Unit =
    if (ActorInstrumentation.isEnabled(actorCell.system))
      actorCell.systemImpl.instrumentation.actorStashed(actorCell.self, actorCell.currentMessage.message, actorCell.currentMessage.sender)

  /**
   * Replaces prepend: the envelopes go in front of the stash, in their order, each reported as
   * stashed.
   */
  def instrumentedPrepend(others: immutable.Seq[Envelope]): Unit = {
    var stash = akka$actor$StashSupport$$theStash
    val reversed = others.reverseIterator
    while (reversed.hasNext) stash = reversed.next() +: stash
    akka$actor$StashSupport$$theStash_=(stash)
    val cell = actorCell
    if (ActorInstrumentation.isEnabled(cell.system)) {
      val envelopes = others.iterator
      while (envelopes.hasNext) {
        val envelope = envelopes.next()
        cell.systemImpl.instrumentation.actorStashed(cell.self, envelope.message, envelope.sender)
      }
    }
  }

  def aroundUnstash(): Unit = {
    val count = if (akka$actor$StashSupport$$theStash.isEmpty) 0 else 1
    OriginalMethod.callVoid()
    val cell = actorCell
    if (count > 0 && ActorInstrumentation.isEnabled(cell.system)) cell.systemImpl.instrumentation.actorUnstashed(cell.self, count)
  }

  /**
   * Reports every envelope that left the stash, those that the filter dropped included.
   */
  def aroundUnstashAll(filterPredicate: Any => Boolean): Unit = {
    val count = akka$actor$StashSupport$$theStash.size
    OriginalMethod.callVoid()
    val cell = actorCell
    if (count > 0 && ActorInstrumentation.isEnabled(cell.system)) cell.systemImpl.instrumentation.actorUnstashed(cell.self, count)
  }

  /**
   * Placed in clearStash before the stash is emptied.
   */
  def callActorStashCleared(): Unit =
    if (akka$actor$StashSupport$$theStash.nonEmpty && ActorInstrumentation.isEnabled(actorCell.system))
      actorCell.systemImpl.instrumentation.actorStashCleared(actorCell.self, akka$actor$StashSupport$$theStash.size)
}
