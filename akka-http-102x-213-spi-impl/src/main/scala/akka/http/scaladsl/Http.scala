package akka.http.scaladsl

import akka.actor.{ ExtendedActorSystem, ExtensionId }
import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.http.scaladsl.settings.ServerSettings
import akka.stream.{ Attributes, Materializer }
import akka.stream.scaladsl.{ Flow, Tcp }
import cinnamon.agent.api.OriginalMethod

import scala.concurrent.Future

/** Template of the Http object: a connection's server layer carries the connection's state. */
object Http extends ExtensionId[HttpExt] {
  def createExtension(system: ExtendedActorSystem): HttpExt = ???

  def aroundPrepareAttributes(settings: ServerSettings, incoming: Tcp.IncomingConnection): Attributes =
    HttpContext.connectionAttributes(incoming, OriginalMethod.callTyped[Attributes]())

  /** Template of IncomingConnection: an asynchronous handler runs each request as the current request. */
  abstract class IncomingConnection {
    /** A handler flow is not run as the current request (see HttpExt.bindAndHandle). */
    def handleWith[Mat](handler: Flow[HttpRequest, HttpResponse, Mat])(implicit fm: Materializer): Mat =
      originalHandleWith(handler)(fm)

    def handleWithAsyncHandler(handler: HttpRequest => Future[HttpResponse], parallelism: Int)(implicit fm: Materializer): Unit =
      handleWith(Flow[HttpRequest].mapAsync(parallelism)(HttpContext.handler(handler)))(fm)

    def originalHandleWith[Mat](handler: Flow[HttpRequest, HttpResponse, Mat])(implicit fm: Materializer): Mat
  }
}
