package akka.dispatch

import akka.actor.ActorRef
import akka.dispatch.sysmsg.SystemMessage

/**
 * Template of Akka's DefaultSystemMessageQueue: systemEnqueue gives the message the context that
 * systemMessageSent returns, then runs the original (kept as originalSystemEnqueue).
 */
private[akka] trait DefaultSystemMessageQueue { self: Mailbox =>

  def originalSystemEnqueue(receiver: ActorRef, message: SystemMessage): Unit

  def systemEnqueue(receiver: ActorRef, message: SystemMessage): Unit = {
    if ((actor ne null) && actor.systemImpl.hasInstrumentation)
      message.cnmContext = actor.systemImpl.instrumentation.systemMessageSent(receiver, message)
    originalSystemEnqueue(receiver, message)
  }
}
