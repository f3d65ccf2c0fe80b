package akka.persistence.typed.internal

import akka.actor.typed.scaladsl.ActorContext
import akka.actor.typed.scaladsl.adapter._
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent adds the cnmInstrumented accessor and mutator (without a field; they keep no
 * state) and wraps the three recovery hooks.
 */
class ReplayingEvents {

  def cnmInstrumented: Boolean = true

  def cnmInstrumented_=(instrumented: Boolean): Unit = ()

  def aroundOnRecoveryStart(ctx: ActorContext[_]): Unit = {
    OriginalMethod.callVoid()
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.recoveryStarted(ctx.self.toClassic)
  }

  def aroundOnRecoveryComplete(ctx: ActorContext[_]): Unit = {
    OriginalMethod.callVoid()
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.recoveryDone(ctx.self.toClassic)
  }

  /**
   * The context handed on is the event that failed to replay, or null.
   */
  def aroundOnRecoveryFailed(ctx: ActorContext[_], cause: Throwable, event: Option[Any]): Unit = {
    OriginalMethod.callVoid()
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.recoveryFailed(ctx.self.toClassic, cause, if (event.isDefined) event.get.asInstanceOf[AnyRef] else null)
  }
}
