package akka.dispatch

import java.util.concurrent.ExecutorService

import akka.actor.ActorSystemImpl

/**
 * Template of Akka's Dispatcher, for its LazyExecutorServiceDelegate: the executor's creation
 * reports the dispatcher as started and each execute is reported before the original runs.
 */
abstract class Dispatcher extends MessageDispatcher(null) {
  def _cnmSystem: ActorSystemImpl
  def _cnmInstrIdentity: AnyRef

  class LazyExecutorServiceDelegate(factory: ExecutorServiceFactory) extends ExecutorServiceDelegate {
    lazy val executor: ExecutorService = {
      val created = factory.createExecutorService
      val dispatcher = Dispatcher.this
      if ((dispatcher._cnmSystem ne null) && dispatcher._cnmSystem.hasInstrumentation)
        dispatcher._cnmSystem.instrumentation.dispatcherStarted(dispatcher, dispatcher._cnmInstrIdentity)
      created
    }

    def originalExecute(command: Runnable): Unit = ???

    override def execute(command: Runnable): Unit = {
      val dispatcher = Dispatcher.this
      if ((dispatcher._cnmSystem ne null) && dispatcher._cnmSystem.hasInstrumentation)
        dispatcher._cnmSystem.instrumentation.dispatcherExecute(dispatcher, dispatcher._cnmInstrIdentity)
      originalExecute(command)
    }
  }
}
