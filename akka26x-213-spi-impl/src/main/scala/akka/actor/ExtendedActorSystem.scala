package akka.actor

import java.util.concurrent.ThreadFactory

import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Template of the members that the agent adds to Akka's ExtendedActorSystem: the abstract
 * accessors of the instrumentation that ActorSystemImpl holds, and the Play WS and Lagom
 * projection instrumentations (typed Object, so Akka needs no link to them). It also declares the
 * members of Akka's class that the other templates use.
 */
abstract class ExtendedActorSystem extends ActorSystem {
  def provider: ActorRefProvider
  def guardian: InternalActorRef
  def systemGuardian: InternalActorRef
  def threadFactory: ThreadFactory
  def dynamicAccess: DynamicAccess

  def hasInstrumentation: Boolean
  def instrumentation: ActorInstrumentation
  def cnmSelfAddress: Address
  // compile-only: the setter is added to ActorSystemImpl, where RemoteActorRefProvider.setSelfAddress calls it
  def cnmSelfAddress_=(address: Address): Unit

  var playWSInstrumentation: AnyRef = _
  var lagomProjectionInstrumentation: AnyRef = _
}
