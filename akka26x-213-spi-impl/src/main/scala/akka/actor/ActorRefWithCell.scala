package akka.actor

import scala.collection.immutable

/**
 * Template of Akka's ActorRefWithCell with the metadata that an instrumentation keeps for the
 * actor.
 */
private[akka] abstract class ActorRefWithCell extends InternalActorRef { this: ActorRefScope =>
  def underlying: Cell
  def children: immutable.Iterable[ActorRef]
  def getSingleChild(name: String): InternalActorRef

  var metadata: AnyRef = _
}
