/*
 * Reports asks to an AskPatternActorInstrumentation by keeping the target, message, timeout and
 * askStarted's context in fields on the promise ref. The later reply and timeout hooks get only
 * the reply or the timeout, so they read the rest back from these fields. aroundAsk therefore has
 * to run before afterOnComplete or afterOnTimeout.
 */
package akka.pattern

import scala.concurrent.Future

import akka.actor.{ ActorRef, ActorRefProvider, ActorSystemImpl, MinimalActorRef }
import akka.util.Timeout
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.AskPatternActorInstrumentation

/**
 * Template of Akka's PromiseActorRef: an ask is reported when it starts, and its reply or timeout
 * with the context that askStarted returned, when the system's instrumentation is an
 * AskPatternActorInstrumentation.
 */
abstract class PromiseActorRef extends MinimalActorRef {
  def provider: ActorRefProvider

  private[akka] var cnmActorRef: ActorRef = _
  private[akka] var cnmMessage: Any = _
  private[akka] var cnmTimeout: Timeout = _
  private[akka] var cnmContext: AnyRef = _

  def aroundAsk(actorRef: ActorRef, message: Any, timeout: Timeout): Future[Any] = {
    val system: ActorSystemImpl = provider.guardian.underlying.systemImpl
    // When this check fails, cnmActorRef stays null, both later hooks skip, and their casts are
    // never reached.
    if (system.hasInstrumentation && system.instrumentation.isInstanceOf[AskPatternActorInstrumentation]) {
      cnmActorRef = actorRef
      cnmMessage = message
      cnmTimeout = timeout
      // askStarted runs before the original ask, so the context exists before any reply can
      // arrive.
      cnmContext = system.instrumentation.asInstanceOf[AskPatternActorInstrumentation].askStarted(actorRef, message, timeout)
    }
    OriginalMethod.callTyped[Future[Any]]()
  }

  def afterOnComplete(message: Any, alreadyCompleted: Boolean): Unit =
    // A call with alreadyCompleted true is not reported, so a promise reports at most one reply
    // through this path.
    if (!alreadyCompleted && (cnmActorRef ne null))
      provider.guardian.underlying.systemImpl.instrumentation.asInstanceOf[AskPatternActorInstrumentation]
        .askCompleted(cnmActorRef, cnmMessage, message, cnmContext)

  def afterOnTimeout(timeout: Timeout): Unit =
    if (cnmActorRef ne null)
      provider.guardian.underlying.systemImpl.instrumentation.asInstanceOf[AskPatternActorInstrumentation]
        .askTimedOut(cnmActorRef, cnmMessage, timeout, cnmContext)
}
