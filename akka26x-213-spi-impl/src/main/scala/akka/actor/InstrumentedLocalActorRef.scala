/*
 * Adds a hook that reports a newly created local actor ref and its dispatcher to the system's
 * instrumentation.
 */
package akka.actor

import akka.dispatch.MessageDispatcher

private[akka] class InstrumentedLocalActorRef extends LocalActorRef(null, null, null, null, null, null) {
  def callActorCreated(system: ActorSystemImpl, props: Props, dispatcher: MessageDispatcher): Unit =
    system.instrumentation.actorCreated(this, dispatcher)
}
