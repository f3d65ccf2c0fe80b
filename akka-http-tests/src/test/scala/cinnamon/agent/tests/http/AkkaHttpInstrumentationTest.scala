/*
 * Runs an HTTP server and client in one actor system, with a recording instrumentation and a
 * silent one configured together, and checks the callbacks the recorder saw. Each recorder
 * callback appends a string to a shared queue, and the contexts it returns are its own event
 * strings or the request path, so later events show which earlier callback supplied their context.
 * The test sends four requests, unbinds the server, shuts down the client pools, then waits for
 * the closing events and compares event orders.
 */
package cinnamon.agent.tests.http

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.http.scaladsl.server.Directives._
import cinnamon.instrument.akka.http.{ AkkaHttpInstrumentation, EmptyAkkaHttpInstrumentation }
import com.calvotor.cinnamon.akka.http.scaladsl.client.Request
import com.calvotor.cinnamon.akka.http.scaladsl.server.{ Endpoint, EndpointNameDirective }
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

/** Records the callbacks, with the request's path as the context of each request. */
class RecordingHttpInstrumentation extends EmptyAkkaHttpInstrumentation {
  import RecordingHttpInstrumentation.record

  override def isPathDirectiveMappingEnabled: Boolean = true
  /**
   * The returned event string "serverBound" becomes the binding context, so unbinding records
   * "serverUnbound serverBound" and each connection records "serverConnectionStarted serverBound".
   */
  override def serverBound(socket: InetSocketAddress): AnyRef = record("serverBound")
  override def serverUnbound(socket: InetSocketAddress, context: AnyRef): Unit = record(s"serverUnbound $context")
  override def serverConnectionStarted(remote: InetSocketAddress, local: InetSocketAddress, binding: AnyRef): AnyRef =
    record(s"serverConnectionStarted $binding")
  override def serverConnectionEnded(remote: InetSocketAddress, local: InetSocketAddress, context: AnyRef): Unit =
    record(s"serverConnectionEnded $context")
  /**
   * The request path is the context, and the suspended, resumed, response and completed events
   * print it back.
   */
  override def serverRequest(request: HttpRequest, connection: AnyRef): AnyRef = {
    record(s"serverRequest ${request.uri.path}")
    request.uri.path.toString
  }
  override def serverResponse(request: HttpRequest, response: HttpResponse, path: String, name: String, context: AnyRef,
                              suspended: AnyRef, resumed: AnyRef): HttpResponse = {
    record(s"serverResponse $context '$path' '$name' ${response.status.intValue}")
    response
  }
  override def serverRequestSuspended(request: HttpRequest, context: AnyRef): AnyRef = record(s"serverRequestSuspended $context")
  override def serverRequestResumed(request: HttpRequest, context: AnyRef): AnyRef = record(s"serverRequestResumed $context")
  override def serverRequestCompleted(request: HttpRequest, context: AnyRef): Unit = record(s"serverRequestCompleted $context")
  override def clientPoolStarted(host: String, port: Int, handler: String, maxConnections: Int): AnyRef = record("clientPoolStarted")
  override def clientPoolStopped(context: AnyRef): Unit = record(s"clientPoolStopped $context")
  override def clientRequest(request: HttpRequest, handler: String): AnyRef = {
    // Only the handler's text before the first colon is kept: "localhost" for an unnamed request,
    // and the client name set through Request for a named one.
    record(s"clientRequest ${request.uri.path} ${handler.takeWhile(_ != ':')}")
    request.uri.path.toString
  }
  override def clientRequestDispatched(request: HttpRequest, context: AnyRef, unwrapped: AnyRef): AnyRef = {
    record(s"clientRequestDispatched $context")
    context
  }
  override def clientModifyRequest(request: HttpRequest, context: AnyRef): HttpRequest = {
    record(s"clientModifyRequest $context")
    request
  }
  /**
   * A Failure response would throw here.
   */
  override def clientResponse(request: HttpRequest, response: Try[HttpResponse], context: AnyRef): AnyRef = {
    record(s"clientResponse $context ${response.get.status.intValue}")
    context
  }
  override def clientResponseCompleted(context: AnyRef): Unit = record(s"clientResponseCompleted $context")
}

object RecordingHttpInstrumentation {
  /**
   * Shared by every instance and never cleared, so the assertions pick out their events by exact
   * text.
   */
  val events = new ConcurrentLinkedQueue[String]

  def record(event: String): String = {
    events.add(event)
    event
  }

  def create(system: ActorSystem): AkkaHttpInstrumentation = new RecordingHttpInstrumentation
}

/** A second instrumentation, with no contexts: the two run as an ensemble, which splits the contexts again. */
class SilentHttpInstrumentation extends EmptyAkkaHttpInstrumentation

object SilentHttpInstrumentation {
  def create(system: ActorSystem): AkkaHttpInstrumentation = new SilentHttpInstrumentation
}

/**
 * Gives the route access to responseWithNameIfEmpty, which names the /hello response "greeting".
 */
object Named extends EndpointNameDirective

class AkkaHttpInstrumentationTest {
  import RecordingHttpInstrumentation.events

  @Test
  def serverAndClientRequestsAreReportedWithTheirNames(): Unit = {
    // Both classes are listed, so the system creates both instrumentations through their
    // companions' create methods.
    val config = ConfigFactory.parseString(
      s"""akka.http.instrumentations = [${classOf[RecordingHttpInstrumentation].getName}, ${classOf[SilentHttpInstrumentation].getName}]""").withFallback(ConfigFactory.load())
    implicit val system: ActorSystem = ActorSystem("http", config)
    val route = concat(
      path("hello") { mapResponse(Named.responseWithNameIfEmpty(_, "greeting")) { complete("hello") } },
      path("items" / IntNumber) { id =>
        // Runs when a request matches, so the name applies to that request, which is why the
        // /items/5 response expects the name 'item'.
        Endpoint.setName("item")
        complete(s"item $id")
      },
      path("later") {
        // The future sleeps, so the route has not finished when its handler returns; the name is
        // set after the future completes.
        onSuccess(Future { Thread.sleep(100); "later" }(system.dispatcher)) { later =>
          Endpoint.setName(later)
          complete(later)
        }
      })
    // Port 0 binds a free port, and get reads the port back from the binding.
    val binding = Await.result(Http().newServerAt("localhost", 0).bind(route), 10.seconds)
    // The entity is discarded so the pooled connection can be reused, and only the status is
    // returned.
    def get(path: String): Int = {
      val uri = s"http://localhost:${binding.localAddress.getPort}$path"
      val response = Await.result(Http().singleRequest(HttpRequest(uri = uri)), 10.seconds)
      response.discardEntityBytes()
      response.status.intValue
    }
    assertEquals(200, get("/hello"))
    // The client name covers the next request only, which is recorded as "clientRequest /items/5
    // items".
    Request.setName("items")
    assertEquals(200, get("/items/5"))
    // currentName maps a null name to "".
    Request.clearName()
    assertEquals("", Request.currentName()) // as without the agent
    // No route matches, so the response is 404 and its path and name are both recorded as ''.
    assertEquals(404, get("/nope"))
    assertEquals(200, get("/later"))
    Await.result(binding.unbind(), 10.seconds)
    Await.result(Http().shutdownAllConnectionPools(), 10.seconds)
    val ended = List("serverUnbound serverBound", "serverConnectionEnded serverConnectionStarted serverBound",
      "clientPoolStopped clientPoolStarted")
    val deadline = 10.seconds.fromNow
    while (!ended.forall(events.contains) && deadline.hasTimeLeft()) Thread.sleep(50)
    Await.result(system.terminate(), 30.seconds)

    val seen = events.asScala.toList
    // Keeps only the expected strings, in the order they were seen, so each must appear exactly
    // once and in the given order; unrelated events are ignored.
    def inOrder(expected: String*): Unit =
      assertEquals(expected.toList, seen.filter(expected.contains), seen.mkString("\n"))
    // a response's completion may come after the next request: the entity is discarded asynchronously
    def exchange(path: String, client: String, names: String, status: Int) = {
      // Completion is checked apart from the main order, and the returned list leaves it out. The
      // /hello exchange is taken with tail because its clientRequest is listed before
      // clientPoolStarted.
      inOrder(s"clientResponse $path $status", s"clientResponseCompleted $path")
      List(s"clientRequest $path $client", s"clientRequestDispatched $path", s"clientModifyRequest $path", s"serverRequest $path",
        s"serverResponse $path $names $status", s"serverRequestCompleted $path", s"clientResponse $path $status")
    }
    // the names: the path matchers' (a value they extract is *) and the naming API's
    inOrder("serverBound" :: "clientRequest /hello localhost" :: "clientPoolStarted" ::
      exchange("/hello", "localhost", "'/hello' 'greeting'", 200).tail ::: exchange("/items/5", "items", "'/items/*' 'item'", 200) :::
      exchange("/nope", "localhost", "'' ''", 404): _*)
    // a response that is not there when the handler returns: the route goes on, and is named, on another thread
    inOrder("serverRequest /later", "serverRequestSuspended /later", "serverRequestResumed /later",
      "serverResponse /later '/later' 'later' 200", "serverRequestCompleted /later")
    // A connection is opened before the first request reaches the server.
    inOrder("serverConnectionStarted serverBound", "serverRequest /hello")
    ended.foreach(event => assertTrue(seen.contains(event), seen.mkString("\n")))
  }
}
