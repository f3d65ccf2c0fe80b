/*
 * Wraps an actor cell's creation, user-message handling and system-message handling so
 * instrumentation sees each step. When instrumentation is enabled for the system, aroundCreate and
 * aroundInvoke make this cell the current actor context before the original method runs, and
 * restore the previous context in a finally block. aroundInvoke and aroundSystemInvoke report a
 * received event before the original method and a completed event after it, and pass the context
 * returned on receipt into the completion call.
 */
package akka.actor

import akka.dispatch.Envelope
import akka.dispatch.sysmsg.SystemMessage
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.ActorInstrumentation

private[akka] class InstrumentedActorCell extends ActorCell(null, null, null, null, null) {
  import ActorInstrumentation.{ isEnabled ⇒ enabled }

  def callActorStarted(): Unit = system.instrumentation.actorStarted(self)

  def aroundCreate(failure: Option[ActorInitializationException]): Unit = {
    var oldContext: ActorContext = null
    if (enabled(system)) {
      oldContext = ActorInstrumentation.getCurrentActorContext
      ActorInstrumentation.setCurrentActorContext(this)
    }
    // Restoring in finally means a failed creation does not leave this cell as the current
    // context.
    try OriginalMethod.callVoid() finally {
      if (enabled(system)) ActorInstrumentation.setCurrentActorContext(oldContext)
    }
  }

  final def aroundInvoke(messageHandle: Envelope): Unit = {
    // The flag is read once, so teardown in finally runs only when setup ran, even if enablement
    // changes during the call.
    val instrumented = enabled(system)
    var restoreActorContext: ActorContext = null

    val receivedContext = if (instrumented) {
      val toldContext = Envelope.getContext(messageHandle)
      restoreActorContext = ActorInstrumentation.getCurrentActorContext
      ActorInstrumentation.setCurrentActorContext(this)
      // The value actorReceived returns becomes receivedContext, which is handed back to
      // actorCompleted.
      systemImpl.instrumentation.actorReceived(self, messageHandle.message, messageHandle.sender, toldContext)
    } else null

    try {
      OriginalMethod.callVoid()
    } finally {
      if (instrumented) {
        systemImpl.instrumentation.actorCompleted(self, messageHandle.message, messageHandle.sender, receivedContext)
        ActorInstrumentation.setCurrentActorContext(restoreActorContext)
      }
    }
  }

  final def aroundSystemInvoke(message: SystemMessage): Unit = {
    val instrumented = enabled(system)
    val receivedContext = if (instrumented) {
      systemImpl.instrumentation.systemMessageReceived(self, message, message.cnmContext)
    } else null

    try {
      OriginalMethod.callVoid()
    } finally {
      if (instrumented) systemImpl.instrumentation.systemMessageCompleted(self, message, receivedContext)
    }
  }

}
