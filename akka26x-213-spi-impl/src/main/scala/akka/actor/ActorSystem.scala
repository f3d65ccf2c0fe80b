/*
 * Gives the actor system an instrumentation object and starts it. initializeInstrumentation builds
 * the instrumentation from the configured instrumentation list and records whether it is enabled.
 * callActorSystemStarted then tells the scheduler that the system has started. If instrumentation
 * is enabled, it also reports system start, creates an event-stream listener and registers a hook
 * that reports shutdown on termination. The listener is a minimal actor ref, made a child of the
 * system guardian, that forwards errors, warnings, unhandled messages and dead letters to the
 * instrumentation.
 */
package akka.actor

import java.util.concurrent.atomic.AtomicBoolean

import akka.dispatch.sysmsg.DeathWatchNotification
import akka.event.Logging._
import akka.event._
import cinnamon.instrument.akka.ActorInstrumentation

class InstrumentedActorSystemImpl extends ActorSystemImpl(null, null, null, null, null, null) {
  var instrumentation: ActorInstrumentation = _
  var hasInstrumentation: Boolean = _
  var cnmSelfAddress: Address = _

  def initializeInstrumentation(): Unit = {
    val cfg = settings.config

    // A missing key gives an empty list instead of a config exception.
    val instrumentations = if(cfg.hasPath("akka.instrumentations")) {
      cfg.getStringList("akka.instrumentations")
    } else {
      java.util.Collections.emptyList[String]()
    }

    instrumentation = ActorInstrumentation.create(
      instrumentations,
      dynamicAccess,
      name,
      cfg,
      eventStream
    )

    // callActorSystemStarted reads this flag, so this method must run before it for any hooks to
    // be installed.
    hasInstrumentation = ActorInstrumentation.isEnabled(this)
  }

  def callActorSystemStarted(): Unit = {
    scheduler match {
      case lars: LightArrayRevolverScheduler ⇒
        // NoSuchMethodError is swallowed so startup goes on when the scheduler lacks this
        // hook.
        try lars.actorSystemStarted(this) catch {
          case _: NoSuchMethodError ⇒ // ignore
        }
      case _ ⇒
    }

    if (hasInstrumentation) {
      instrumentation.systemStarted(this)

      // The result is not stored; constructing it is enough, because its initializer registers it
      // under the system guardian and subscribes it to the event stream.
      new InstrumentationEventStreamListener(this, instrumentation, eventStream, provider)
      registerOnTermination(new InstrumentationOnTerminationRunnable(this, instrumentation))
    }
  }

}

final class InstrumentationOnTerminationRunnable(system: ActorSystem, instrumentation: ActorInstrumentation) extends Runnable {
  override def run(): Unit = instrumentation.systemShutdown(system)
}

final class InstrumentationEventStreamListener(
    system:                ExtendedActorSystem,
    instrumentation:       ActorInstrumentation,
    eventStream:           EventStream,
    override val provider: ActorRefProvider
) extends InternalActorRef with MinimalActorRef {

  private val _name: String = "instrumentation-stream-listener"
  private val _terminated: AtomicBoolean = new AtomicBoolean(false)

  override val path: ActorPath = system.systemGuardian.path / _name

  /**
   * Registers this actor to the system and subscribes it to the event stream.
   */
  {
    // The name is reserved on the guardian's cell before initChild attaches this ref, matching the
    // fixed path computed above.
    val cell = system.systemGuardian.asInstanceOf[LocalActorRef].underlying
    cell.reserveChild(_name)
    cell.initChild(this)
    system.eventStream.subscribe(this, classOf[UnhandledMessage])
    eventStream.subscribe(this, classOf[DeadLetter])
    eventStream.subscribe(this, classOf[Error])
    eventStream.subscribe(this, classOf[Warning])
  }

  override def getParent: InternalActorRef = system.systemGuardian

  /**
   * The sender is ignored, and any message type not subscribed above falls through and is dropped.
   */
  override def !(message: Any)(implicit sender: ActorRef = Actor.noSender): Unit = message match {
    case e: Error                    ⇒ instrumentation.eventLogError(e)
    case w: Warning                  ⇒ instrumentation.eventLogWarning(w)
    case UnhandledMessage(msg, s, r) ⇒ instrumentation.eventUnhandled(r, msg, s)
    case DeadLetter(msg, s, r)       ⇒ instrumentation.eventDeadLetter(r, msg, s)
    case _                           ⇒
  }

  override def isTerminated: Boolean = _terminated.get()

  /**
   * Stopping marks the ref terminated, so isTerminated turns true, and sends the parent a
   * DeathWatchNotification for this ref.
   */
  override def stop(): Unit = {
    _terminated.set(true)
    getParent.sendSystemMessage(DeathWatchNotification(this, existenceConfirmed = true, addressTerminated = false))
  }
}
