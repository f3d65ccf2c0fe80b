/*
 * Instruments one-shot scheduling on the scheduler. actorSystemStarted must run first: it creates
 * the scheduler instrumentation and sets the enabled flag. scheduleOnce then gets a context from
 * scheduleOnceScheduled and wraps the task so start and completion are reported around its run. It
 * also wraps the returned Cancellable so that a successful cancel is reported. With
 * instrumentation off, it delegates unchanged. The 25 subclass does the same wrapping but always
 * uses the plain wrapper.
 */
package akka.actor

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration

import cinnamon.instrument.akka.scheduler.AkkaSchedulerInstrumentation

/**
 * Template of Akka's LightArrayRevolverScheduler: the scheduler instrumentation is created when
 * the system has started, and scheduleOnce (the original kept as originalScheduleOnce) wraps the
 * task and its Cancellable so that both report with the context of the scheduling.
 */
abstract class LightArrayRevolverScheduler extends Scheduler {
  var instrumentation: AkkaSchedulerInstrumentation = _
  var hasInstrumentation: Boolean = _

  def actorSystemStarted(system: ActorSystem): Unit = {
    instrumentation = AkkaSchedulerInstrumentation.createFor(system)
    // A null result from createFor leaves the flag false. Before this method runs the flag has its
    // default false, so scheduleOnce delegates directly.
    hasInstrumentation = (instrumentation ne null) && instrumentation.isEnabled
  }

  def originalScheduleOnce(delay: FiniteDuration, runnable: Runnable)(implicit executor: ExecutionContext): Cancellable = ???

  override def scheduleOnce(delay: FiniteDuration, runnable: Runnable)(implicit executor: ExecutionContext): Cancellable = {
    if (hasInstrumentation) {
      // This one context is shared by the run wrapper and the cancel wrapper, tying the scheduled,
      // started, completed and cancelled events together.
      val scheduledContext = instrumentation.scheduleOnceScheduled(delay)
      // A task that must run when the scheduler closes keeps that marker.
      val wrappedRunnable =
        if (runnable.isInstanceOf[Scheduler.TaskRunOnClose])
          new LightArrayRevolverScheduler.RunnableRunOnCloseWrapper(runnable, instrumentation, scheduledContext)
        else new LightArrayRevolverScheduler.RunnableWrapper(runnable, instrumentation, scheduledContext)
      new LightArrayRevolverScheduler.CancellableWrapper(originalScheduleOnce(delay, wrappedRunnable)(executor), instrumentation, scheduledContext)
    } else originalScheduleOnce(delay, runnable)(executor)
  }
}

object LightArrayRevolverScheduler {

  class RunnableWrapper(runnable: Runnable, instrumentation: AkkaSchedulerInstrumentation, context: AnyRef) extends Runnable {
    override def run(): Unit = {
      instrumentation.scheduleOnceStarted(context)
      // Completion is reported in finally, so it is emitted even when the task throws.
      try runnable.run()
      finally instrumentation.scheduleOnceCompleted(context)
    }
  }

  /**
   * Mixing TaskRunOnClose back in lets the wrapped task still be recognised as one to run when the
   * scheduler closes.
   */
  class RunnableRunOnCloseWrapper(runnable: Runnable, instrumentation: AkkaSchedulerInstrumentation, context: AnyRef)
      extends RunnableWrapper(runnable, instrumentation, context)
      with Scheduler.TaskRunOnClose

  class CancellableWrapper(cancellable: Cancellable, instrumentation: AkkaSchedulerInstrumentation, context: AnyRef)
      extends Cancellable {
    override def cancel(): Boolean = {
      val cancelled = cancellable.cancel()
      // A cancel is reported only when the underlying cancel returned true. A task that has
      // already run or been cancelled returns false and reports nothing.
      if (cancelled) instrumentation.scheduleOnceCancelled(context)
      cancelled
    }

    override def isCancelled: Boolean = cancellable.isCancelled
  }
}

abstract class LightArrayRevolverScheduler25 extends LightArrayRevolverScheduler {

  override def scheduleOnce(delay: FiniteDuration, runnable: Runnable)(implicit executor: ExecutionContext): Cancellable = {
    if (hasInstrumentation) {
      val scheduledContext = instrumentation.scheduleOnceScheduled(delay)
      // Unlike the parent, this version does not check for TaskRunOnClose, so such tasks lose that
      // marker when wrapped.
      val wrappedRunnable = new LightArrayRevolverScheduler.RunnableWrapper(runnable, instrumentation, scheduledContext)
      new LightArrayRevolverScheduler.CancellableWrapper(originalScheduleOnce(delay, wrappedRunnable)(executor), instrumentation, scheduledContext)
    } else originalScheduleOnce(delay, runnable)(executor)
  }
}
