/*
 * Copies the actor system from this context into the given strategy's _actorSystem field;
 * stableAfter goes unused.
 */
package akka.sbr

import com.calvotor.akka.sbr.SplitBrainResolver.Strategy

import scala.concurrent.duration.FiniteDuration

class SplitBrainResolverInstrumentation {
  def context: akka.actor.ActorContext = ???

  def setActorSystem(stableAfter: FiniteDuration, strategy: Strategy): Unit = {
    strategy._actorSystem = this.context.system
  }
}
