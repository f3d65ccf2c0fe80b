package play.api.libs.ws.ahc

import akka.stream.Materializer
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.play.ws.PlayWSInstrumentation
import play.api.libs.ws.ahc.impl.AsyncCompletionHandlerImpl
import play.libs.ws.ahc.common.InstrumentedAhcWSClient
import play.shaded.ahc.org.asynchttpclient.{AsyncHttpClient, Request}

import scala.concurrent.{Future, Promise}

/** Template of Play's Scala StandaloneAhcWSClient. The agent adds the four vars with their accessors, runs
  * clientCreated at the end of the constructor, wraps close with aroundClose and replaces the body of
  * execute, which sends through asyncHttpClientCopy since the client's own field is private. */
class StandaloneAhcWSClient {
  var cnmInstrumentation: PlayWSInstrumentation = _
  var clientContext: AnyRef = _
  var _closed: Boolean = false
  var asyncHttpClientCopy: AsyncHttpClient = _

  def clientCreated(asyncHttpClient: AsyncHttpClient, materializer: Materializer): Unit = {
    asyncHttpClientCopy = asyncHttpClient
    cnmInstrumentation = InstrumentedAhcWSClient.instrumentation(materializer)
    clientContext = InstrumentedAhcWSClient.clientCreated(cnmInstrumentation)
  }

  def aroundClose(): Unit = {
    OriginalMethod.callVoid()
    if (!_closed) {
      _closed = true
      InstrumentedAhcWSClient.clientDestroyed(cnmInstrumentation, clientContext)
    }
  }

  def execute(request: Request): Future[StandaloneAhcWSResponse] = {
    val result = Promise[StandaloneAhcWSResponse]()
    val requestContext = InstrumentedAhcWSClient.clientRequest(cnmInstrumentation, clientContext, request)
    asyncHttpClientCopy.executeRequest(request, new AsyncCompletionHandlerImpl(result, cnmInstrumentation, requestContext))
    result.future
  }
}
