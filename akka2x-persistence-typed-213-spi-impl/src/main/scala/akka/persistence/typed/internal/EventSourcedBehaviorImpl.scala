/*
 * Reports to the persistence instrumentation that a typed event-sourced actor has been
 * initialized, once the host's own initialize has run.
 */
package akka.persistence.typed.internal

import akka.actor.typed.scaladsl.ActorContext
import akka.actor.typed.scaladsl.adapter._
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent wraps the host's initialize with aroundInitialize.
 */
class EventSourcedBehaviorImpl {

  def aroundInitialize(ctx: ActorContext[_]): Unit = {
    OriginalMethod.callVoid()
    // The instrumentation is looked up through the classic system. Nothing is reported when the
    // lookup yields null or the instrumentation is disabled.
    val instrumentation = AkkaPersistenceInstrumentation.access(ctx.system.classicSystem, classOf[AkkaPersistenceInstrumentation])
    if (instrumentation != null && instrumentation.isEnabled)
      instrumentation.typedPersistentActorInitialized(ctx.self.toClassic)
  }
}
