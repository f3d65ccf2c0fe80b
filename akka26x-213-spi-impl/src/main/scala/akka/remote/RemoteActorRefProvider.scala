package akka.remote

import akka.actor.{ ActorRefProvider, ActorSystemImpl, Address }

/**
 * Template of Akka's RemoteActorRefProvider: at the end of init, the system learns the address
 * that its transport listens on (cnmSelfAddress).
 */
abstract class RemoteActorRefProvider extends ActorRefProvider {
  def getDefaultAddress: Address

  def setSelfAddress(system: ActorSystemImpl): Unit =
    system.cnmSelfAddress = getDefaultAddress
}
