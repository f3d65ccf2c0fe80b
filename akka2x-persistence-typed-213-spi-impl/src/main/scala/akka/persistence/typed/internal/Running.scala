/*
 * Reports the journal's answer to an event that a typed persistent actor persisted: write success,
 * done, failure and rejection. Each hook looks up the actor system's persistence instrumentation
 * and does nothing when it is absent or disabled. Each hook casts the PersistentRepr to
 * PersistentImpl to reach the context stored on the event. Only the success hook writes that
 * context back, so a hook that runs after it on the same event reads the context that
 * persistEventWritten returned.
 */
package akka.persistence.typed.internal

import akka.actor.typed.scaladsl.ActorContext
import akka.actor.typed.scaladsl.adapter._
import akka.persistence.{ PersistentImpl, PersistentRepr }
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent replaces the host's empty hooks for the journal's answer to a write with
 * these bodies; each hands on the context carried on the event's PersistentImpl.
 */
class Running {

  /**
   * The returned context replaces the one stored on the event, so later hooks that read cnmContext
   * from this PersistentImpl get the written context and not the one set when the event was
   * persisted.
   */
  def onWriteSuccess(ctx: ActorContext[_], repr: PersistentRepr): Unit = {
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled) {
      val persistent = repr.asInstanceOf[PersistentImpl]
      persistent.cnmContext = instrumentation.persistEventWritten(ctx.self.toClassic, repr.payload, persistent.cnmContext)
    }
  }

  def onWriteDone(ctx: ActorContext[_], repr: PersistentRepr): Unit = {
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.persistEventDone(ctx.self.toClassic, repr.payload, repr.asInstanceOf[PersistentImpl].cnmContext)
  }

  /**
   * Failure and rejection also report the event's sequence number, and neither of them changes
   * cnmContext.
   */
  def onWriteFailed(ctx: ActorContext[_], cause: Throwable, repr: PersistentRepr): Unit = {
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.persistFailed(ctx.self.toClassic, cause, repr.payload, repr.sequenceNr, repr.asInstanceOf[PersistentImpl].cnmContext)
  }

  def onWriteRejected(ctx: ActorContext[_], cause: Throwable, repr: PersistentRepr): Unit = {
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.persistRejected(ctx.self.toClassic, cause, repr.payload, repr.sequenceNr, repr.asInstanceOf[PersistentImpl].cnmContext)
  }
}
