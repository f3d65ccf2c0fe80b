package akka.persistence.typed.internal

import akka.actor.typed.Behavior
import akka.actor.typed.scaladsl.adapter._
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent wraps createBehavior, which asks the recovery permitter for a permit, and
 * becomeReplaying, which runs once the permit is granted. The behavior in between has no place
 * for the requesting context, so the grant is reported with the empty context.
 */
class RequestingRecoveryPermit {
  def setup: BehaviorSetup[_, _, _] = ???

  def aroundCreateBehavior(): Behavior[InternalProtocol] = {
    val instrumentation = AkkaPersistenceInstrumentation.access(setup.context.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.beforeRequestRecoveryPermit(setup.context.self.toClassic)
    OriginalMethod.callTyped[Behavior[InternalProtocol]]()
  }

  def aroundBecomeReplaying(receivedPoisonPill: Boolean): Behavior[InternalProtocol] = {
    val instrumentation = AkkaPersistenceInstrumentation.access(setup.context.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.afterRequestRecoveryPermit(setup.context.self.toClassic, AkkaPersistenceInstrumentation.EMPTY_CONTEXT)
    OriginalMethod.callTyped[Behavior[InternalProtocol]]()
  }
}
