package akka.actor.typed.scaladsl

import scala.concurrent.Future

import akka.actor.typed.internal.InternalRecipientRef
import akka.actor.typed.internal.adapter.{ ActorRefAdapter, ActorSystemAdapter }
import akka.pattern.PromiseActorRef
import akka.util.Timeout
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.AskPatternActorInstrumentation

object AskPattern {

  /**
   * Template of Akka's typed PromiseRef: an ask of an actor or of the actor system is reported as
   * started, with the classic ref that receives it, and its PromiseActorRef keeps the ask, so that
   * the instrumented PromiseActorRef reports the reply or the timeout, as for a classic ask.
   */
  final class PromiseRef[U] {
    def promiseRef: PromiseActorRef = ???

    def aroundAsk[T](target: InternalRecipientRef[T], message: T, timeout: Timeout): Future[U] = {
      val system = promiseRef.provider.guardian.underlying.systemImpl
      if (system.hasInstrumentation && system.instrumentation.isInstanceOf[AskPatternActorInstrumentation]) {
        val actor = target match {
          case adapter: ActorRefAdapter[_]    => adapter.classicRef
          case adapter: ActorSystemAdapter[_] => adapter.system.guardian // the system's tell delivers to it
          case _                              => null
        }
        if (actor ne null) {
          promiseRef.cnmActorRef = actor
          promiseRef.cnmMessage = message
          promiseRef.cnmTimeout = timeout
          promiseRef.cnmContext = system.instrumentation.asInstanceOf[AskPatternActorInstrumentation].askStarted(actor, message, timeout)
        }
      }
      OriginalMethod.callTyped[Future[U]]()
    }
  }
}
