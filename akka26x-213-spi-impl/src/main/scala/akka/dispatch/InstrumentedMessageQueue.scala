package akka.dispatch

import akka.actor.{ ActorRef, ActorRefWithCell }

/**
 * Code placed in the bounded queues' enqueue methods where a message that does not fit is sent to
 * dead letters; the parameters stand in the same slots as those of the enqueue method, and
 * it keeps no locals, which would take the method's slots.
 */
trait InstrumentedMessageQueue {

  def actorMessageDropped(receiver: ActorRef, handle: Envelope): Unit =
    if (receiver.isInstanceOf[ActorRefWithCell] && receiver.asInstanceOf[ActorRefWithCell].underlying.systemImpl.hasInstrumentation)
      receiver.asInstanceOf[ActorRefWithCell].underlying.systemImpl.instrumentation
        .actorMessageDropped(receiver, handle.message, handle.sender)

  def actorMessageDropped(queue: java.util.Queue[Envelope], receiver: ActorRef, handle: Envelope): Unit =
    if (receiver.isInstanceOf[ActorRefWithCell] && receiver.asInstanceOf[ActorRefWithCell].underlying.systemImpl.hasInstrumentation)
      receiver.asInstanceOf[ActorRefWithCell].underlying.systemImpl.instrumentation
        .actorMessageDropped(receiver, handle.message, handle.sender)
}
