package akka.actor

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration

class LightArrayRevolverScheduler25 extends LightArrayRevolverScheduler {

  override def scheduleOnce(delay: FiniteDuration, runnable: Runnable)(implicit executor: ExecutionContext): Cancellable = {
    // Both the runnable and the returned Cancellable share one scheduled context, so running and
    // cancelling are both tied to this scheduling call.
    if (hasInstrumentation) {
      val scheduledContext = instrumentation.scheduleOnceScheduled(delay)
      val wrappedRunnable = new LightArrayRevolverScheduler.RunnableWrapper(runnable, instrumentation, scheduledContext)
      new LightArrayRevolverScheduler.CancellableWrapper(originalScheduleOnce(delay, wrappedRunnable)(executor), instrumentation, scheduledContext)
    } else originalScheduleOnce(delay, runnable)(executor)
  }
}
