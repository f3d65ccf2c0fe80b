package akka.dispatch

import java.util.concurrent.ThreadFactory

import scala.concurrent.ExecutionContext

import akka.actor.{ ActorSystem, ActorSystemImpl, DynamicAccess, Scheduler }
import akka.event.EventStream

/**
 * Replaces Akka's DefaultDispatcherPrerequisites (and its companion): the same case class, which
 * also holds the system. The ActorSystemImpl constructor calls withSystem on the prerequisites it
 * builds, so that its dispatchers can reach the system and its instrumentation.
 */
private[akka] case class DefaultDispatcherPrerequisites(
    threadFactory: ThreadFactory,
    eventStream: EventStream,
    scheduler: Scheduler,
    dynamicAccess: DynamicAccess,
    settings: ActorSystem.Settings,
    mailboxes: Mailboxes,
    defaultExecutionContext: Option[ExecutionContext])
    extends DispatcherPrerequisites
    with DefaultDispatcherPrerequisitesExtension {

  var system: ActorSystemImpl = _

  def withSystem(system: ActorSystemImpl): DefaultDispatcherPrerequisites = {
    val prerequisites = copy()
    prerequisites.system = system
    prerequisites
  }
}

/**
 * Prerequisites that hold the system. Added to the application while DefaultDispatcherPrerequisites
 * is loaded, before it is defined.
 */
private[akka] trait DefaultDispatcherPrerequisitesExtension {
  def system: ActorSystemImpl
}
