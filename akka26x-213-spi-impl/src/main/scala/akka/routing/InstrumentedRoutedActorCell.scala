package akka.routing

import akka.dispatch.Envelope
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * Wrapper of RoutedActorCell.sendMessage: a message sent to a router is reported with the context
 * of its tell before it is routed.
 */
private[akka] class InstrumentedRoutedActorCell extends RoutedActorCell(null, null, null, null, null, null) {

  def aroundSendMessage(envelope: Envelope): Unit = {
    if (ActorInstrumentation.isEnabled(system))
      systemImpl.instrumentation.actorRouted(self, envelope.message, envelope.sender, Envelope.getContext(envelope))
    OriginalMethod.callVoid()
  }
}
