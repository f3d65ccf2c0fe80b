package akka.remote

import akka.actor.ExtendedActorSystem
import akka.remote.instrument.RemoteContext
import akka.remote.transport.AkkaPduCodec.Message
import akka.util.ByteString
import cinnamon.agent.api.OriginalMethod

/**
 * Wrapper for [[akka.remote.EndpointReader]] that sets the current actor system in the
 * actor context [[akka.remote.instrument.RemoteContext]]. The instrumentation
 * modules extending [[cinnamon.instrument.akka.RemoteInstrumentation]] can then access
 * the actor system, e.g. to get hold of the [[akka.actor.ExtendedActorSystem.instrumentation]].
 */
private[remote] class InstrumentedEndpointReader extends EndpointReader(null, null, null, null, null, null, false, 0, null, null) {

  private def aroundTryDecodeMessageAndAck(pdu: ByteString): (Option[Ack], Option[Message]) = {
    // Must be set before the original decode runs, so instrumentation called while decoding finds
    // the local system.
    RemoteContext.localSystem.set(context.system.asInstanceOf[ExtendedActorSystem])
    // Returns the original method's result unchanged.
    OriginalMethod.callTyped()
  }
}
