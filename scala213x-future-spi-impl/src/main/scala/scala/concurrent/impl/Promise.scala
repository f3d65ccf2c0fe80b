package scala.concurrent.impl

import java.util.concurrent.atomic.AtomicReference

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.java.future.InitializeJavaFutureInstrumentation
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation

/**
 * Template of the Scala 2.13 library's scala.concurrent.impl.Promise$ and of its DefaultPromise
 * and Transformation: the agent copies the cnm members, the around wrappers and tryComplete0 into
 * the library's classes. It shadows the library's classes for this module's compilation only, so
 * it declares just the members that the copied code uses.
 */
object Promise {

  var cnmInstrumentation: ScalaFutureInstrumentation = _

  var cnmHasInstrumentation: Boolean = _

  /** Inserted into the constructor of Promise$, which its static initializer runs. */
  def cnmInitializeInstrumentation(): Unit = {
    InitializeJavaFutureInstrumentation.initialize()
    val instrumentation = ScalaFutureInstrumentation.createFor(
      ScalaFutureInstrumentation.configuredInstrumentations(ScalaFutureInstrumentation.INSTRUMENTATIONS_PROPERTY))
    cnmInstrumentation = instrumentation
    cnmHasInstrumentation = instrumentation.enabled()
  }

  def cnmDisableContext[T](future: Future[T]): Future[T] = {
    future match {
      case promise: DefaultPromise[_] => promise.cnmContextDisabled = true
      case _ =>
    }
    future
  }

  trait Callbacks[-T]

  abstract class DefaultPromise[T](initial: AnyRef) extends AtomicReference[AnyRef](initial) with Future[T] {

    var cnmMetadata: AnyRef = _

    @volatile var cnmContextDisabled: Boolean = _

    /** Inserted into the constructor DefaultPromise(initial); an initial Try makes a completed future. */
    def cnmInitializePromise(initial: AnyRef): Unit =
      if (Promise.cnmHasInstrumentation) {
        if (initial.isInstanceOf[Try[_]]) set(initial.asInstanceOf[Try[T]].cnmFutureCreatedAndCompleting(this))
        else Promise.cnmInstrumentation.futureCreated(this)
      }

    /** Wraps dispatchOrAddCallbacks, through which every callback is added. */
    def aroundDispatchOrAddCallbacks(state: AnyRef, callbacks: Callbacks[T]): Callbacks[T] = {
      if (Promise.cnmHasInstrumentation && !cnmContextDisabled && callbacks.isInstanceOf[Transformation[_, _]])
        callbacks.asInstanceOf[Transformation[T, _]].cnmFutureCallbackAdded(this)
      OriginalMethod.callTyped[Callbacks[T]]()
    }

    /** Replaces tryComplete0; the library's method is kept as originalTryComplete0. */
    final def tryComplete0(state: AnyRef, resolved: Try[T]): Boolean =
      if (Promise.cnmHasInstrumentation && !cnmContextDisabled && !state.isInstanceOf[Try[_]])
        originalTryComplete0(state, resolved.cnmFutureCompleting(this))
      else originalTryComplete0(state, resolved)

    def originalTryComplete0(state: AnyRef, resolved: Try[T]): Boolean

    /** Called by completeWith, in place of tryComplete0, when the other future is already completed. */
    def cnmSyncCompleteWith(state: AnyRef, resolved: Try[T], other: Future[T]): Boolean =
      if (Promise.cnmHasInstrumentation && !cnmContextDisabled) {
        val context = Promise.cnmInstrumentation.futureCompletingWith(this, other, resolved.cnmGetContext())
        originalTryComplete0(state, resolved.cnmCopyWithContext(context))
      } else originalTryComplete0(state, resolved)
  }

  abstract class Transformation[-F, T] extends DefaultPromise[T](null) with Callbacks[F] with Runnable {

    /** The library's own field: the executor, which run() clears. */
    private[this] var _ec: ExecutionContext = _

    private[this] var cnmFuture: Future[_] = _
    private[this] var cnmContext: AnyRef = _
    private[this] var cnmScheduledContext: AnyRef = _
    private[this] var cnmExecutor: ExecutionContext = _

    /** The future that this callback was added to; a callback moved on to another promise keeps the first. */
    def cnmFutureCallbackAdded(future: Future[_]): Unit =
      if (cnmFuture eq null) {
        cnmFuture = future
        cnmExecutor = _ec
        cnmContext = Promise.cnmInstrumentation.futureCallbackAdded(future, _ec)
      }

    def aroundSubmitWithValue(resolved: Try[F]): Transformation[F, T] = {
      if (cnmFuture ne null)
        cnmScheduledContext = Promise.cnmInstrumentation.futureCallbackScheduled(cnmFuture, cnmExecutor, cnmContext, resolved.cnmGetContext())
      OriginalMethod.callTyped[Transformation[F, T]]()
    }

    def aroundRun(): Unit = {
      val future = cnmFuture
      if (future ne null) {
        val instrumentation = Promise.cnmInstrumentation
        val started = instrumentation.futureCallbackStarted(future, cnmExecutor, cnmScheduledContext)
        try OriginalMethod.callVoid()
        finally instrumentation.futureCallbackCompleted(future, cnmExecutor, started)
      } else OriginalMethod.callVoid()
    }
  }
}
