package akka.persistence.typed.internal

import akka.actor.typed.scaladsl.ActorContext
import akka.actor.typed.scaladsl.adapter._
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent wraps the hook for a recovery that fails while loading the snapshot.
 */
class ReplayingSnapshot {

  def aroundOnRecoveryFailed(ctx: ActorContext[_], cause: Throwable): Unit = {
    OriginalMethod.callVoid()
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.recoveryFailed(ctx.self.toClassic, cause, AkkaPersistenceInstrumentation.EMPTY_CONTEXT)
  }
}
