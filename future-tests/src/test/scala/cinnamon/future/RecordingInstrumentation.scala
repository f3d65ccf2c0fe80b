/*
 * A test instrumentation for Scala futures that records every hook, with its future and a context,
 * into one shared queue. The context is a thread-local value. The created, completing, scheduled
 * and added hooks read the calling thread's value. The started hooks set the value they are given
 * on the running thread, and the completed hooks remove it. This way, code that a future runs sees
 * the context from where it was scheduled.
 */
package cinnamon.future

import java.util.concurrent.ConcurrentLinkedQueue

import scala.concurrent.{ExecutionContext, Future}

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation

/** What the instrumentation saw: each hook with its future and the context it carried. */
object Recording {
  final case class Event(hook: String, future: Future[_], context: AnyRef)

  val events = new ConcurrentLinkedQueue[Event]()

  /** The context of the running code, which the instrumentation carries from thread to thread. */
  val current = new ThreadLocal[AnyRef]()
}

/** A small instrumentation that passes the current context along and records every hook. */
class RecordingInstrumentation extends ScalaFutureInstrumentation {
  import Recording._

  /**
   * Returns the context it recorded, so each hook returns the context it saw.
   */
  private def record(hook: String, future: Future[_], context: AnyRef): AnyRef = {
    events.add(Event(hook, future, context))
    context
  }

  override def futureCreated(future: Future[_]): Unit = record("created", future, current.get)
  override def futureCompleting(future: Future[_]): AnyRef = record("completing", future, current.get)
  override def futureCompletingWith(future: Future[_], source: Future[_], sourceContext: AnyRef): AnyRef =
    record("completingWith", future, sourceContext)
  override def futureRunnableScheduled(future: Future[_], executor: ExecutionContext): AnyRef =
    record("runnableScheduled", future, current.get)
  override def futureRunnableStarted(future: Future[_], executor: ExecutionContext, scheduled: AnyRef): AnyRef = {
    current.set(scheduled)
    record("runnableStarted", future, scheduled)
  }
  override def futureRunnableCompleted(future: Future[_], executor: ExecutionContext, started: AnyRef): Unit = {
    record("runnableCompleted", future, started)
    // The context is removed, not restored, so after a runnable finishes, the pool thread has no
    // context.
    current.remove()
  }
  override def futureCallbackAdded(future: Future[_], executor: ExecutionContext): AnyRef =
    record("callbackAdded", future, current.get)
  override def futureCallbackScheduled(future: Future[_], executor: ExecutionContext, added: AnyRef, completing: AnyRef): AnyRef = {
    // Records two events. callbackCompletedBy gets the completing side's context.
    // callbackScheduled gets the context from when the callback was added, and that value is
    // returned for callbackStarted.
    record("callbackCompletedBy", future, completing)
    record("callbackScheduled", future, added)
  }
  override def futureCallbackStarted(future: Future[_], executor: ExecutionContext, scheduled: AnyRef): AnyRef = {
    current.set(scheduled)
    record("callbackStarted", future, scheduled)
  }
  override def futureCallbackCompleted(future: Future[_], executor: ExecutionContext, started: AnyRef): Unit = {
    record("callbackCompleted", future, started)
    current.remove()
  }
}

object RecordingInstrumentation {
  def create(): ScalaFutureInstrumentation = new RecordingInstrumentation
}
