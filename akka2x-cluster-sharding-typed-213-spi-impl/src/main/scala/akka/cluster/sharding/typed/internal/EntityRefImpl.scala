package akka.cluster.sharding.typed.internal

import akka.actor.ActorRef
import akka.cluster.sharding.typed.ShardingEnvelope
import akka.pattern.PromiseActorRef
import akka.util.Timeout
import cinnamon.agent.api.OriginalMethod

import scala.concurrent.Future

/**
 * Template of Akka's EntityRefImpl$EntityPromiseRef: the ask of an EntityRef goes through its
 * PromiseActorRef's ask, so that the ask instrumentation of akka-actor reports it started and
 * its reply or timeout.
 */
class EntityRefImpl {
  class EntityPromiseRef {
    def promiseRef: PromiseActorRef = ???
    def future: Future[Any] = ???

    def cnmInstrumented: Boolean = true

    /**
     * Sends the envelope as the original does, with the promise as sender; without a promise (the
     * ref was terminated), the original runs.
     */
    def aroundAsk(shardRegion: ActorRef, entityId: String, message: Any, timeout: Timeout): Future[Any] =
      if (promiseRef ne null) {
        promiseRef.ask(shardRegion, ShardingEnvelope(entityId, message), timeout)
        future
      } else OriginalMethod.callTyped[Future[Any]]()
  }
}
