/*
 * Records instrumentation callbacks for typed-actor tests as "name(arguments)" strings in one
 * shared CopyOnWriteArrayList, which callbacks on different threads can add to without their own
 * locking. Actors are recorded by path name, and null refs as "null". Each context a callback
 * returns comes back in a later record: actorTold's "told:ping" shows up as the toldContext of
 * actorReceived; "received:ping" shows up as the context of actorCompleted; "ask:ping" shows up in
 * askCompleted or askTimedOut.
 */
package cinnamon.instrument.akka

import java.util.concurrent.CopyOnWriteArrayList

import akka.actor.ActorRef
import akka.util.Timeout

/**
 * Records the stash and ask callbacks, and the receives, as "name(arguments)", actors by name;
 * the contexts it returns name the tell, the receive or the ask.
 */
class TypedRecordingInstrumentation extends EmptyActorInstrumentation with AskPatternActorInstrumentation {
  import TypedRecordingInstrumentation.{ name, record }

  /**
   * Records nothing itself; its context is only seen through the receive it leads to.
   */
  override def actorTold(recipient: ActorRef, message: Any, sender: ActorRef): AnyRef = s"told:$message"

  override def actorReceived(actor: ActorRef, message: Any, sender: ActorRef, toldContext: Any): AnyRef = {
    record(s"actorReceived(${name(actor)},$message,${name(sender)},$toldContext)")
    s"received:$message"
  }

  override def actorCompleted(actor: ActorRef, message: Any, sender: ActorRef, context: Any): Unit =
    record(s"actorCompleted(${name(actor)},$message,${name(sender)},$context)")

  override def actorStashed(actor: ActorRef, message: Any, sender: ActorRef): Unit =
    record(s"actorStashed(${name(actor)},$message,${name(sender)})")

  override def actorUnstashed(actor: ActorRef, count: Int): Unit = record(s"actorUnstashed(${name(actor)},$count)")

  override def actorStashCleared(actor: ActorRef): Unit = record(s"actorStashCleared(${name(actor)})")

  override def askStarted(actor: ActorRef, message: Any, timeout: Timeout): AnyRef = {
    record(s"askStarted(${name(actor)},$message,${timeout.duration})")
    s"ask:$message"
  }

  override def askCompleted(actor: ActorRef, message: Any, reply: Any, context: Any): Unit =
    record(s"askCompleted(${name(actor)},$message,$reply,$context)")

  override def askTimedOut(actor: ActorRef, message: Any, timeout: Timeout, context: Any): Unit =
    // Unlike askStarted, the record leaves the timeout out.
    record(s"askTimedOut(${name(actor)},$message,$context)")
}

object TypedRecordingInstrumentation {
  val events = new CopyOnWriteArrayList[String]

  def create(): ActorInstrumentation = new TypedRecordingInstrumentation

  /**
   * Uses eq so that a null ref is never dereferenced.
   */
  private def name(ref: ActorRef): String = if (ref eq null) "null" else ref.path.name

  private def record(event: String): Unit = events.add(event)
}
