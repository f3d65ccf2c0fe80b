package scala.concurrent

/**
 * Template of Future.apply and Future.delegate: the agent copies these bodies into the library's
 * Future$, so that the body runs in an InstrumentedPromiseCompleter.
 */
object InstrumentedFuture {

  def apply[T](body: () => T)(implicit executor: ExecutionContext): Future[T] =
    new InstrumentedPromiseCompleter[T](body, executor, false).start()

  def delegate[T](body: () => Future[T])(implicit executor: ExecutionContext): Future[T] =
    new InstrumentedPromiseCompleter[T](body, executor, true).start()
}
