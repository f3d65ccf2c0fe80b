/*
 * Reports a repointable actor ref and its dispatcher to instrumentation.
 */
package akka.actor

private[akka] class InstrumentedRepointableActorRef extends RepointableActorRef(null, null, null, null, null, null) {
  def callActorCreated(): Unit =
    system.instrumentation.actorCreated(this, dispatcher)
}
