package scala.util

import scala.concurrent.Future
import scala.concurrent.impl.Promise

/**
 * Template of the Scala library's Try: the agent adds the field cnmContext, the context-carrier of
 * the future that this value completes, and the cnm methods. It shadows the library's Try for this
 * module's compilation only, so it declares just those members.
 */
abstract class Try[+T] {

  @volatile private[this] var cnmContext: AnyRef = _

  def cnmGetContext(): AnyRef = cnmContext

  def cnmSetContext(context: AnyRef): Try[T] = {
    cnmContext = context
    this
  }

  def cnmCopyWithContext(context: AnyRef): Try[T] = {
    val copy: Try[T] = this match {
      case success: Success[T @unchecked] => new Success(success.value)
      case failure: Failure[T @unchecked] => new Failure[T](failure.exception)
    }
    copy.cnmSetContext(context)
  }

  /**
   * A value that already carries another future's context (a shared value, or one passed on from
   * another future) is copied, so that each future keeps its own.
   */
  def cnmFutureCompleting(future: Future[_]): Try[T] = {
    val context = Promise.cnmInstrumentation.futureCompleting(future)
    if (cnmContext eq null) cnmSetContext(context) else cnmCopyWithContext(context)
  }

  def cnmFutureCreatedAndCompleting(future: Future[_]): Try[T] = {
    Promise.cnmInstrumentation.futureCreated(future)
    cnmFutureCompleting(future)
  }
}
