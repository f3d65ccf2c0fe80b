/*
 * Makes FastFuture continuations run with a request context in force. transformWith takes the
 * caller's current request, or else the context HttpContext records for the future, enters it
 * around the continuation and restores the previous value afterwards. A future that has already
 * completed is continued at once on the calling thread, while a pending one is handed to
 * HttpContext.transformLater. The fulfilled and failed futures keep the request that was current
 * when cnmInitializeContext ran, and they enter it around the original onComplete and transform
 * calls.
 */
package akka.http.scaladsl.util

import akka.http.instrument.HttpContext
import cinnamon.agent.api.OriginalMethod

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success, Try }
import scala.util.control.NonFatal

/**
 * Template of FastFuture's transformWith: the continuation runs with the current request of the
 * caller, or else of the completed future it continues.
 */
class FastFuture[A](val future: Future[A]) extends AnyVal {
  def transformWith[B](s: A => Future[B], f: Throwable => Future[B])(implicit executor: ExecutionContext): Future[B] = {
    def strictTransformWithContext[T](x: T, f: T => Future[B], context: AnyRef): Future[B] = {
      // enter returns the context it replaced, and the finally block hands that back to swap, so
      // the thread leaves with its old context even when f throws; a non-fatal throw is returned
      // as a failed future instead of escaping.
      val previous = HttpContext.enter(if (context != null) context else HttpContext.contextOf(future))
      try f(x)
      catch { case NonFatal(e) => Future.failed(e) }
      finally HttpContext.swap(previous)
    }
    // Read before the match, so a pending future, which is continued later and possibly on another
    // thread, still gets the caller's request; a null here makes strictTransformWithContext fall
    // back to the future's own context.
    val context = HttpContext.currentRequest
    future match {
      case fulfilled: FastFuture.FulfilledFuture[A] => strictTransformWithContext(fulfilled.a, s, context)
      case failed: FastFuture.ErrorFuture           => strictTransformWithContext(failed.error, f, context)
      case _ =>
        future.value match {
          // Not completed yet: both continuations are passed to transformLater together with the
          // captured context.
          case None             => HttpContext.transformLater(future, s, f, context)
          case Some(Success(a)) => strictTransformWithContext(a, s, context)
          case Some(Failure(e)) => strictTransformWithContext(e, f, context)
        }
    }
  }
}

object FastFuture {
  /** Template of a fulfilled FastFuture: it keeps the request current at its creation for its callbacks. */
  abstract class FulfilledFuture[+A](val a: A) extends Future[A] {
    var cnmContext: AnyRef = _

    def cnmInitializeContext(): Unit = cnmContext = HttpContext.currentRequest

    override def value: Option[Try[A]] = Some(Success(a))

    /**
     * The original method registers the callback while cnmContext is current, and the previous
     * context comes back whether or not that call throws.
     */
    def aroundOnComplete[U](f: Try[A] => U)(implicit executor: ExecutionContext): Unit = {
      val previous = HttpContext.enter(cnmContext)
      try OriginalMethod.callVoid()
      finally HttpContext.swap(previous)
    }

    /**
     * Same pairing as aroundOnComplete, for the original transform, whose result is returned
     * unchanged.
     */
    def aroundTransform[S](f: Try[A] => Try[S])(implicit executor: ExecutionContext): Future[S] = {
      val previous = HttpContext.enter(cnmContext)
      try OriginalMethod.callTyped[Future[S]]()
      finally HttpContext.swap(previous)
    }
  }

  /** Template of a failed FastFuture, as FulfilledFuture. */
  abstract class ErrorFuture(val error: Throwable) extends Future[Nothing] {
    var cnmContext: AnyRef = _

    def cnmInitializeContext(): Unit = cnmContext = HttpContext.currentRequest

    override def value: Option[Try[Nothing]] = Some(Failure(error))

    def aroundOnComplete[U](f: Try[Nothing] => U)(implicit executor: ExecutionContext): Unit = {
      val previous = HttpContext.enter(cnmContext)
      try OriginalMethod.callVoid()
      finally HttpContext.swap(previous)
    }

    def aroundTransform[S](f: Try[Nothing] => Try[S])(implicit executor: ExecutionContext): Future[S] = {
      val previous = HttpContext.enter(cnmContext)
      try OriginalMethod.callTyped[Future[S]]()
      finally HttpContext.swap(previous)
    }
  }
}
