package akka.http.scaladsl.model

import akka.http.instrument.HttpContext
import akka.http.javadsl.{ model => jm }
import cinnamon.agent.api.OriginalMethod

import scala.collection.immutable

/**
 * Templates of the HTTP model: every request and response gets a context slot, kept when the
 * message is copied. A server request holds its state there (an HttpContextRequest), a client
 * request the instrumentation's context, a response its endpoint name.
 */
trait HttpMessage {
  def context(): AnyRef
  def setContext(context: AnyRef): Unit
}

abstract class HttpRequest extends jm.HttpRequest with HttpMessage {
  var _context: AnyRef = _

  def context(): AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context

  def uri: Uri

  def aroundCopyImpl(method: HttpMethod, uri: Uri, headers: immutable.Seq[HttpHeader], attributes: Map[AttributeKey[_], _],
                     entity: RequestEntity, protocol: HttpProtocol): HttpRequest = {
    val copy = OriginalMethod.callTyped[HttpRequest]()
    copy.setContext(context())
    copy
  }
}

abstract class HttpResponse extends jm.HttpResponse with HttpMessage {
  var _context: AnyRef = _

  def context(): AnyRef = _context
  def setContext(context: AnyRef): Unit = _context = context

  def aroundCopyImpl(status: StatusCode, headers: immutable.Seq[HttpHeader], attributes: Map[AttributeKey[_], _],
                     entity: ResponseEntity, protocol: HttpProtocol): HttpResponse = {
    val copy = OriginalMethod.callTyped[HttpResponse]()
    copy.setContext(context())
    copy
  }

  /** A response made while a request named through the naming API is handled carries that name. */
  def addMonitoringContext(status: StatusCode, headers: immutable.Seq[HttpHeader], attributes: Map[AttributeKey[_], _],
                           entity: ResponseEntity, protocol: HttpProtocol): Unit = {
    val name = HttpContext.endpointName
    if (name.nonEmpty) setContext(name)
  }
}

object HttpResponse {
  /** The name of a response, unless it has one: the endpoint name of the request it answers. */
  def cnmWithNameIfEmpty(response: jm.HttpResponse, name: String): HttpResponse = {
    val scalaResponse = response.asInstanceOf[HttpResponse]
    if (scalaResponse.context() == null && name != null && name.nonEmpty) scalaResponse.setContext(name)
    scalaResponse
  }
}
