package akka.http.impl.engine.server

import akka.NotUsed
import akka.http.impl.engine.parsing.ParserOutput.RequestOutput
import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.http.scaladsl.settings.ServerSettings
import akka.stream.scaladsl.BidiFlow
import cinnamon.agent.api.OriginalMethod

/** Template of HttpServerBluePrint: the stage that reports requests and responses sits on the request preparation. */
object HttpServerBluePrint {
  def aroundRequestPreparation(settings: ServerSettings): BidiFlow[HttpResponse, HttpResponse, RequestOutput, HttpRequest, NotUsed] =
    HttpContext.serverLayer(OriginalMethod.callTyped[BidiFlow[HttpResponse, HttpResponse, RequestOutput, HttpRequest, NotUsed]]())
}
