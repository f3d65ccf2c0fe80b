package akka.remote.artery

import cinnamon.agent.api.OriginalMethod

/**
 * Template of Akka's Artery MessageDispatcher. The context of a received message has reached the
 * instrumentation through CinnamonArteryRemoteInstrument by the time the message is dispatched,
 * so the dispatch itself runs unchanged.
 */
class MessageDispatcher {
  def aroundDispatch(inboundEnvelope: InboundEnvelope): Unit =
    OriginalMethod.callVoid()
}
