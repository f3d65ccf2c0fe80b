package akka.persistence

import akka.actor.{ Actor, ExtendedActorSystem }
import akka.util.MessageBuffer
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent wraps the host's aroundReceive with aroundReceiveForPendingBuffer (Akka
 * versions that queue pending requests in a MessageBuffer) and adds cnmInstrumented. The other
 * members stand for the host's own, under their compiled names, so that the wrapper compiles.
 */
class RecoveryPermitter(akka$persistence$RecoveryPermitter$$maxPermits: Int) extends Actor {
  def akka$persistence$RecoveryPermitter$$usedPermits: Int = ???
  def akka$persistence$RecoveryPermitter$$pendingBuffer: MessageBuffer = ???
  def akka$persistence$RecoveryPermitter$$maxPendingStats: Int = ???
  override def receive: Receive = ???

  def cnmInstrumented: Boolean = true

  /**
   * After each message the permitter reports the largest number of pending requests seen, the
   * requests pending now and the permits still free.
   */
  def aroundReceiveForPendingBuffer(receive: Actor.Receive, msg: Any): Unit = {
    OriginalMethod.callVoid()
    val system = context.system.asInstanceOf[ExtendedActorSystem]
    if (AkkaPersistenceInstrumentation.isEnabled(system))
      system.akkaPersistenceInstrumentation.recoveryPermitterStatus(
        self,
        akka$persistence$RecoveryPermitter$$maxPendingStats,
        akka$persistence$RecoveryPermitter$$pendingBuffer.size,
        akka$persistence$RecoveryPermitter$$maxPermits - akka$persistence$RecoveryPermitter$$usedPermits)
  }
}
