package play.core.server

import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.stream.scaladsl.Source
import akka.util.ByteString
import cinnamon.agent.api.OriginalMethod
import play.api.Application
import play.api.mvc.{Handler, RequestHeader}
import play.api.routing.Router

import scala.concurrent.Future
import scala.util.Try

/** Template of Play's AkkaHttpServer: a request that the router gave a route (a HandlerDef) is named, for the
  * Akka HTTP instrumentation, by the route's verb and path, its dynamic parts without their patterns
  * (`GET /users/$id`), before the handler runs. */
class AkkaHttpServer {
  def aroundExecuteHandler(tryApp: Try[Application], request: HttpRequest, taggedRequestHeader: RequestHeader,
                           requestBodySource: Either[ByteString, Source[ByteString, _]],
                           handler: Handler): Future[HttpResponse] = {
    val handlerDef = taggedRequestHeader.attrs.get(Router.Attrs.HandlerDef)
    if (handlerDef.isDefined) {
      val route = handlerDef.get
      if (route.cnmEndpointName == null) route.cnmEndpointName = route.verb + " " + route.path.replaceAll("<[^>]*>", "")
      HttpContext.setEndpointName(route.cnmEndpointName)
    }
    OriginalMethod.callTyped[Future[HttpResponse]]()
  }
}
