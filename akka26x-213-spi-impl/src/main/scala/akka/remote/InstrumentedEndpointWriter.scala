package akka.remote

import akka.remote.EndpointManager.Send
import akka.remote.instrument.RemoteContext
import cinnamon.agent.api.OriginalMethod

/**
 * Wrapper for [[akka.remote.EndpointWriter]] that sets the current actor system in the
 * actor context [[akka.remote.instrument.RemoteContext]]. The instrumentation
 * modules extending [[cinnamon.instrument.akka.RemoteInstrumentation]] can then access
 * the actor system, e.g. to get hold of the [[akka.actor.ExtendedActorSystem.instrumentation]].
 */
private[remote] class InstrumentedEndpointWriter extends EndpointWriter(null, null, null, null, null, null, null, null, null) {

  /**
   * Records the system and the Send in RemoteContext before the original write runs, so
   * instrumentation invoked during that write can read them.
   */
  def aroundWriteSend(s: Send): Boolean = {
    RemoteContext.sendingWith(extendedSystem, s)
    OriginalMethod.callBoolean()
  }
}
