package akka.actor.typed.internal

import akka.actor.{ ActorCell, ExtendedActorSystem }
import akka.actor.typed.{ Behavior, TypedActorContext }
import akka.actor.typed.internal.adapter.ActorContextAdapter
import akka.actor.typed.scaladsl.ActorContext
import akka.dispatch.Envelope
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Template of Akka's typed StashBufferImpl: each stashed message is reported, and its node keeps
 * the system's instrumentation and the context of the message that the actor was handling, like
 * a classic stash keeps the stashed envelope's context. An unstashed message is reported, and
 * handled as received with that context; a cleared buffer is reported. Each wrapper is copied
 * alone, so it holds all of its code.
 */
final class StashBufferImpl[T] {
  import StashBufferImpl.Node

  def cnmInstrumented(): Boolean = true

  def aroundCreateNode(message: T, ctx: ActorContext[T]): Node[T] = {
    val node = OriginalMethod.callTyped[Node[T]]()
    ctx match {
      case adapter: ActorContextAdapter[_] if ActorInstrumentation.isEnabled(adapter.classicContext.system) =>
        val cell = adapter.classicContext.asInstanceOf[ActorCell]
        node.cnmInstrumentation = cell.system.asInstanceOf[ExtendedActorSystem].instrumentation
        node.cnmContext = if (cell.currentMessage eq null) ActorInstrumentation.EMPTY_CONTEXT else Envelope.getContext(cell.currentMessage)
        node.cnmInstrumentation.actorStashed(cell.self, message, null)
      case _ =>
    }
    node
  }

  def aroundUnstashed(ctx: ActorContext[T], node: Node[T]): Unit = {
    OriginalMethod.callVoid()
    if (node.cnmInstrumentation ne null) node.cnmInstrumentation.actorUnstashed(ctx.classicActorContext.self, 1)
  }

  def aroundStashCleared(ctx: ActorContext[T]): Unit = {
    OriginalMethod.callVoid()
    ctx match {
      case adapter: ActorContextAdapter[_] if ActorInstrumentation.isEnabled(adapter.classicContext.system) =>
        adapter.classicContext.system.asInstanceOf[ExtendedActorSystem].instrumentation.actorStashCleared(adapter.classicContext.self)
      case _ =>
    }
  }

  /**
   * A typed message has no sender, so none is reported.
   */
  def aroundInterpretUnstashedMessage(behavior: Behavior[T], ctx: TypedActorContext[T], message: T, node: Node[T]): Behavior[T] =
    if (node.cnmInstrumentation eq null) OriginalMethod.callTyped[Behavior[T]]()
    else {
      val receivedContext = node.cnmInstrumentation.actorReceived(ctx.asScala.classicActorContext.self, message, null, node.cnmContext)
      try OriginalMethod.callTyped[Behavior[T]]()
      finally node.cnmInstrumentation.actorCompleted(ctx.asScala.classicActorContext.self, message, null, receivedContext)
    }
}

object StashBufferImpl {

  /**
   * Template of the members that the agent adds to a stash node.
   */
  final class Node[T](var next: Node[T], val message: T) {
    var cnmInstrumentation: ActorInstrumentation = _
    var cnmContext: AnyRef = _
  }
}
