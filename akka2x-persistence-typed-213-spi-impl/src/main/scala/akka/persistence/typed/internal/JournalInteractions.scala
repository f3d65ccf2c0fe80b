package akka.persistence.typed.internal

import akka.actor.typed.scaladsl.ActorContext
import akka.actor.typed.scaladsl.adapter._
import akka.persistence.{ PersistentImpl, PersistentRepr }
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent replaces the host's empty write hooks with these bodies. The context of each
 * event is carried on its PersistentImpl to the journal's answer (see Running).
 */
trait JournalInteractions {

  def onWriteInitiated(ctx: ActorContext[_], cmd: Any, repr: PersistentRepr): Unit = {
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      repr.asInstanceOf[PersistentImpl].cnmContext =
        instrumentation.persistEventCalled(ctx.self.toClassic, repr.payload, AkkaPersistenceInstrumentation.EMPTY_CONTEXT)
  }

  def onWritesInitiated(ctx: ActorContext[_], cmd: Any, reprs: scala.collection.immutable.Seq[PersistentRepr]): Unit = {
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled) {
      val iterator = reprs.iterator
      while (iterator.hasNext) {
        val repr = iterator.next().asInstanceOf[PersistentImpl]
        repr.cnmContext = instrumentation.persistEventCalled(ctx.self.toClassic, repr.payload, AkkaPersistenceInstrumentation.EMPTY_CONTEXT)
      }
    }
  }
}
