/*
 * Bridges the async HTTP client's completion callbacks to the Scala client's promise. Each outcome
 * is first reported as a response, and then the promise is completed. The completion is reported
 * in a finally block, so it still follows even if completing the promise throws. The context that
 * clientResponse returns is the one clientResponseCompleted receives, which links the two records.
 */
package play.api.libs.ws.ahc.impl

import cinnamon.instrument.play.ws.PlayWSInstrumentation
import play.api.libs.ws.ahc.StandaloneAhcWSResponse
import play.libs.ws.ahc.common.InstrumentedAhcWSClient
import play.libs.ws.ahc.impl.HttpResponseImpl
import play.shaded.ahc.org.asynchttpclient.{AsyncCompletionHandler, Response}

import scala.concurrent.Promise

/** Completes the Scala client's result with the response or the failure, reporting the response to the
  * instrumentation before and its completion after. */
class AsyncCompletionHandlerImpl(result: Promise[StandaloneAhcWSResponse], instrumentation: PlayWSInstrumentation,
                                 requestContext: AnyRef) extends AsyncCompletionHandler[Response] {

  override def onCompleted(response: Response): Response = {
    val responseContext = InstrumentedAhcWSClient.clientResponse(instrumentation, new HttpResponseImpl(response), requestContext)
    try result.success(StandaloneAhcWSResponse(response))
    finally InstrumentedAhcWSClient.clientResponseCompleted(instrumentation, responseContext)
    response
  }

  override def onThrowable(t: Throwable): Unit = {
    val responseContext = InstrumentedAhcWSClient.clientResponse(instrumentation, new HttpResponseImpl(t), requestContext)
    try result.failure(t)
    finally InstrumentedAhcWSClient.clientResponseCompleted(instrumentation, responseContext)
  }
}
