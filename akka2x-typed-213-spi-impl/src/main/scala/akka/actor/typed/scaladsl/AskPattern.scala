package akka.actor.typed.scaladsl

import scala.concurrent.Future

import akka.actor.typed.internal.InternalRecipientRef
import akka.actor.typed.internal.adapter.ActorRefAdapter
import akka.pattern.PromiseActorRef
import akka.util.Timeout
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.AskPatternActorInstrumentation

object AskPattern {

  /**
   * Template of Akka's typed PromiseRef: an ask of an actor is reported as started, with the
   * actor's classic ref, and its PromiseActorRef keeps the ask, so that the instrumented
   * PromiseActorRef reports the reply or the timeout, as for a classic ask.
   */
  final class PromiseRef[U] {
    def promiseRef: PromiseActorRef = ???

    def aroundAsk[T](target: InternalRecipientRef[T], message: T, timeout: Timeout): Future[U] = {
      val system = promiseRef.provider.guardian.underlying.systemImpl
      if (system.hasInstrumentation && system.instrumentation.isInstanceOf[AskPatternActorInstrumentation]) target match {
        case actor: ActorRefAdapter[_] =>
          promiseRef.cnmActorRef = actor.classicRef
          promiseRef.cnmMessage = message
          promiseRef.cnmTimeout = timeout
          promiseRef.cmnContext = system.instrumentation.asInstanceOf[AskPatternActorInstrumentation].askStarted(actor.classicRef, message, timeout)
        case _ =>
      }
      OriginalMethod.callTyped[Future[U]]()
    }
  }
}
