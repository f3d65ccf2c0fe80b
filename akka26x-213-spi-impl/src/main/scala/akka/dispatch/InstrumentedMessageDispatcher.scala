package akka.dispatch

import akka.actor.ActorSystemImpl
import cinnamon.agent.api.OriginalMethod

/**
 * The members that the agent adds to MessageDispatcher: the system, taken from the prerequisites
 * at construction, and the context that dispatcherCreated returns, handed to the later dispatcher
 * callbacks.
 */
abstract class InstrumentedMessageDispatcher extends MessageDispatcher(null) {
  var _cnmInstrIdentity: AnyRef = _
  var _cnmInstrMetadata: AnyRef = _
  var _cnmSystem: ActorSystemImpl = _

  def initializeSystem(): Unit =
    if (configurator.prerequisites.isInstanceOf[DefaultDispatcherPrerequisitesExtension])
      _cnmSystem = configurator.prerequisites.asInstanceOf[DefaultDispatcherPrerequisitesExtension].system

  /**
   * Dispatcher: created here, started when its executor is first made.
   */
  def cnmDispatcherCreated(): Unit =
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation)
      _cnmInstrIdentity = _cnmSystem.instrumentation.dispatcherCreated(this)

  /**
   * CallingThreadDispatcher: runs on the caller's thread, so it is started when created.
   */
  def callDispatcherStarted(): Unit =
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation) {
      _cnmInstrIdentity = _cnmSystem.instrumentation.dispatcherCreated(this)
      _cnmSystem.instrumentation.dispatcherStarted(this, _cnmInstrIdentity)
    }

  def aroundAddInhabitants(add: Long): Long = {
    val inhabitants = OriginalMethod.callLong()
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation)
      _cnmSystem.instrumentation.dispatcherInhabitants(this, inhabitants, _cnmInstrIdentity)
    inhabitants
  }

  def aroundShutdown(): Unit = {
    shutdown()
    if ((_cnmSystem ne null) && _cnmSystem.hasInstrumentation)
      _cnmSystem.instrumentation.dispatcherShutdown(this, _cnmInstrIdentity)
  }
}
