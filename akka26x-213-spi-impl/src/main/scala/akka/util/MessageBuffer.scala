package akka.util

import akka.actor.{ ActorRef, ExtendedActorSystem }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Template of Akka's MessageBuffer: a buffer made inside an instrumented actor keeps the system's
 * instrumentation; each appended message's node keeps the context that messageBuffered returns,
 * handed to messageUnbuffered when the node is applied.
 */
final class MessageBuffer private (private var _head: MessageBuffer.Node, private var _tail: MessageBuffer.Node) {
  var cnmInstrumentation: ActorInstrumentation = _

  def cnmInitializeInstrumentation(): Unit =
    if ((ActorInstrumentation.getCurrentActorContext ne null) && ActorInstrumentation.isEnabled(ActorInstrumentation.getCurrentActorContext.system))
      cnmInstrumentation = ActorInstrumentation.getCurrentActorContext.system.asInstanceOf[ExtendedActorSystem].instrumentation

  def aroundAppend(message: Any, ref: ActorRef): MessageBuffer = {
    val buffer = OriginalMethod.callTyped[MessageBuffer]()
    if (cnmInstrumentation ne null) {
      _tail.cnmInstrumentation = cnmInstrumentation
      _tail.cnmContext = cnmInstrumentation.messageBuffered(message, ref)
    }
    buffer
  }

  /**
   * Each node reports itself when applied.
   */
  def aroundForeach(f: (Any, ActorRef) => Unit): Unit = OriginalMethod.callVoid()
}

object MessageBuffer {
  final class Node(var next: Node, val message: Any, val ref: ActorRef) {
    var cnmInstrumentation: ActorInstrumentation = _
    var cnmContext: AnyRef = _

    def aroundApply(f: (Any, ActorRef) => Unit): Unit = {
      if (cnmInstrumentation ne null) cnmInstrumentation.messageUnbuffered(message, ref, cnmContext)
      OriginalMethod.callVoid()
    }
  }
}
