package akka.persistence

import akka.actor.{ Actor, ExtendedActorSystem }
import akka.persistence.JournalProtocol.{ WriteMessageFailure, WriteMessageRejected, WriteMessageSuccess }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template of the host trait Eventsourced: the agent wraps requestRecoveryPermit and aroundReceive
 * with the two `around...` methods and inserts the bodies of the other five before the return of
 * the host method they are named after (same arguments). Copied code uses no lambdas. The
 * abstract members stand for the host's own, under their compiled names.
 */
trait Eventsourced extends Actor {
  def akka$persistence$Eventsourced$$eventBatch: List[PersistentEnvelope]
  def akka$persistence$Eventsourced$$instanceId: Int

  def aroundRequestRecoveryPermit(): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (AkkaPersistenceInstrumentation.isEnabled(system)) {
      val permitContext = system.akkaPersistenceInstrumentation.beforeRequestRecoveryPermit(self)
      OriginalMethod.callVoid()
      system.akkaPersistenceInstrumentation.afterRequestRecoveryPermit(self, permitContext)
    } else OriginalMethod.callVoid()
  }

  def afterStartRecovery(recovery: Recovery): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (AkkaPersistenceInstrumentation.isEnabled(system))
      system.akkaPersistenceInstrumentation.recoveryStarted(self)
  }

  def recoverySuccess(): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (AkkaPersistenceInstrumentation.isEnabled(system))
      system.akkaPersistenceInstrumentation.recoveryDone(self)
  }

  /**
   * The context handed on is the event that failed to replay, or null.
   */
  def recoveryFailure(cause: Throwable, event: Option[Any]): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (AkkaPersistenceInstrumentation.isEnabled(system))
      system.akkaPersistenceInstrumentation.recoveryFailed(
        self, cause, if (event.isDefined) event.get.asInstanceOf[AnyRef] else null)
  }

  /**
   * internalPersist has just put the event's AtomicWrite at the head of eventBatch; its
   * PersistentImpl carries the context to the journal's answer.
   */
  def afterInternalPersist[A](event: A, handler: A => Unit): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (AkkaPersistenceInstrumentation.isEnabled(system)) akka$persistence$Eventsourced$$eventBatch.head match {
      case write: AtomicWrite =>
        write.payload.head.asInstanceOf[PersistentImpl].cnmContext = system.akkaPersistenceInstrumentation
          .persistEventCalled(self, event, AkkaPersistenceInstrumentation.EMPTY_CONTEXT)
      case _ =>
    }
  }

  def afterInternalPersistAll[A](events: scala.collection.immutable.Seq[A], handler: A => Unit): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (events.nonEmpty && AkkaPersistenceInstrumentation.isEnabled(system)) akka$persistence$Eventsourced$$eventBatch.head match {
      case write: AtomicWrite =>
        val iterator = write.payload.iterator
        while (iterator.hasNext) {
          val persistent = iterator.next().asInstanceOf[PersistentImpl]
          persistent.cnmContext = system.akkaPersistenceInstrumentation
            .persistEventCalled(self, persistent.payload, AkkaPersistenceInstrumentation.EMPTY_CONTEXT)
        }
      case _ =>
    }
  }

  /**
   * Reports the journal's answer to a write of this incarnation: written (then done once the
   * persist handler has run), failed or rejected, each with the context carried on the event.
   */
  def aroundAroundReceive(receive: Actor.Receive, message: Any): Unit = {
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (AkkaPersistenceInstrumentation.isEnabled(system)) message match {
      case WriteMessageSuccess(persistent: PersistentImpl, id) if id == akka$persistence$Eventsourced$$instanceId =>
        val instrumentation = system.akkaPersistenceInstrumentation
        val written = instrumentation.persistEventWritten(self, persistent.payload, persistent.cnmContext)
        OriginalMethod.callVoid()
        instrumentation.persistEventDone(self, persistent.payload, written)
      case WriteMessageFailure(persistent: PersistentImpl, cause, id) if id == akka$persistence$Eventsourced$$instanceId =>
        system.akkaPersistenceInstrumentation.persistFailed(
          self, cause, persistent.payload, persistent.sequenceNr, persistent.cnmContext)
        OriginalMethod.callVoid()
      case WriteMessageRejected(persistent: PersistentImpl, cause, id) if id == akka$persistence$Eventsourced$$instanceId =>
        system.akkaPersistenceInstrumentation.persistRejected(
          self, cause, persistent.payload, persistent.sequenceNr, persistent.cnmContext)
        OriginalMethod.callVoid()
      case _ => OriginalMethod.callVoid()
    } else OriginalMethod.callVoid()
  }
}
