package scala.concurrent

import scala.util.control.NonFatal

/**
 * The runnable of Future.apply (delegate = false: completes the future with the body's value) and
 * Future.delegate (delegate = true: with the future that the body returns). The agent adds this
 * class next to the library's Future$; it reports the runnable to the Scala Future instrumentation.
 * Batchable, like the library's own callback runnable, which ran these bodies before.
 */
final class InstrumentedPromiseCompleter[T](body: () => Any, executor: ExecutionContext, delegate: Boolean) extends Runnable with Batchable {

  private[this] val promise: Promise[T] = Promise[T]()

  private[this] val instrumentation =
    if (impl.Promise.cnmHasInstrumentation) impl.Promise.cnmInstrumentation else null

  private[this] var scheduledContext: AnyRef = _

  def start(): Future[T] = {
    val future = promise.future
    if (instrumentation ne null) scheduledContext = instrumentation.futureRunnableScheduled(future, executor)
    try executor.execute(this)
    catch {
      case NonFatal(t) => promise.tryFailure(t)
    }
    future
  }

  def run(): Unit = {
    val future = promise.future
    val started = if (instrumentation ne null) instrumentation.futureRunnableStarted(future, executor, scheduledContext) else null
    try {
      if (delegate) promise.completeWith(body().asInstanceOf[Future[T]])
      else promise.trySuccess(body().asInstanceOf[T])
    } catch {
      case NonFatal(t) => promise.tryFailure(t)
    } finally {
      if (instrumentation ne null) instrumentation.futureRunnableCompleted(future, executor, started)
    }
  }
}
