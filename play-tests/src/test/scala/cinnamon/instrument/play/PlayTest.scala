/*
 * Runs a Play Akka HTTP server with two routes and drives it with the Scala and Java Play WS
 * clients. Recording instrumentations check that each client's creation, requests, responses,
 * completions and single destruction are reported, and that the server names each routed request
 * by its route. Every record goes into the queue in Recorded, and each client context is built
 * from the one before it, so a completion line spells out its whole chain. The queue is compared
 * sorted, since callbacks arrive on other threads in no fixed order.
 */
package cinnamon.instrument.play

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{HttpRequest => AkkaHttpRequest, HttpResponse => AkkaHttpResponse}
import akka.stream.Materializer
import cinnamon.instrument.akka.http.{AkkaHttpInstrumentation, EmptyAkkaHttpInstrumentation}
import cinnamon.instrument.play.ws.{EmptyPlayWSInstrumentation, HttpRequest, HttpResponse, PlayWSInstrumentation}
import com.calvotor.cinnamon.play.scaladsl.client.Request
import com.typesafe.config.ConfigFactory
import java.net.ServerSocket
import java.util.concurrent.{ConcurrentLinkedQueue, ExecutionException, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Mode
import play.api.libs.ws.ahc.{AhcWSClient, AhcWSClientConfigFactory}
import play.api.mvc.{Handler, Results}
import play.api.routing.{HandlerDef, Router}
import play.api.routing.sird._
import play.core.server.{AkkaHttpServer, ServerConfig}
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/** The instrumentation that `play.ws.instrumentations` names: it records each callback, and each context
  * it hands out names the one it was given, so that the records show which client, request and response
  * each belongs to. */
class RecordingWSInstrumentation extends EmptyPlayWSInstrumentation {
  import Recorded._

  /**
   * Clients are numbered in creation order from the shared counter, so the Scala client made first
   * is client1 and the Java client is client2.
   */
  override def clientCreated(): AnyRef = { val c = s"client${clients.incrementAndGet()}"; events.add(s"created $c"); c }

  override def clientDestroyed(client: AnyRef): Unit = events.add(s"destroyed $client")

  override def clientRequest(request: HttpRequest, client: AnyRef): AnyRef = {
    val uri = request.getUri
    // Printing whether the port equals the test server's keeps port numbers out of the expected
    // lines: the test server gives localhost:true and the closed port gives localhost:false. A
    // request made with no name set prints null.
    val r = s"$client ${request.getMethod} ${uri.getHost}:${uri.getPort == port}${uri.getPath} ${request.getRequestName}"
    events.add(s"request $r"); r
  }

  override def clientResponse(response: HttpResponse, request: AnyRef): AnyRef = {
    val r =
      // A failed request has no response code, so the exception's simple class name takes its
      // place, as with ConnectException for the closed port.
      if (response.isResponse) s"${response.getResponseCode} ${response.getHeader("Content-Type")} to $request"
      else s"${response.getException.getClass.getSimpleName} to $request"
    events.add(s"response $r"); r
  }

  override def clientResponseCompleted(response: AnyRef): Unit = events.add(s"completed $response")
}

object RecordingWSInstrumentation {
  def create(system: ActorSystem): PlayWSInstrumentation = new RecordingWSInstrumentation
}

/** The instrumentation that `akka.http.instrumentations` names: it records the name of each server response. */
class RecordingHttpInstrumentation extends EmptyAkkaHttpInstrumentation {
  override def serverResponse(request: AkkaHttpRequest, response: AkkaHttpResponse, path: String, context: AnyRef,
                              suspended: AnyRef, resumed: AnyRef): AkkaHttpResponse = {
    // A request that no route matched has an empty path and is recorded as served '' 404.
    Recorded.events.add(s"served '$path' ${response.status.intValue}"); response
  }
}

object RecordingHttpInstrumentation {
  def create(system: ActorSystem): AkkaHttpInstrumentation = new RecordingHttpInstrumentation
}

/** What the instrumentations saw; apart from them, since their classes can only load once the agent has
  * added the SPI to the application's class loader. */
object Recorded {
  /**
   * Both instrumentations add to this queue from client and server threads, and the test thread
   * reads it.
   */
  val events = new ConcurrentLinkedQueue[String]()
  val clients = new AtomicInteger
  @volatile var port = 0
}

class PlayTest {
  import Recorded.events

  /** Waits for the completions, which the clients report after they complete the caller's future. */
  private def recorded(count: Int): List[String] = {
    val deadline = 10.seconds.fromNow
    // Polls every 10 ms until count events have arrived or 10 seconds pass; on a timeout it
    // returns what has arrived, and the list comparison then fails.
    while (events.size < count && deadline.hasTimeLeft()) Thread.sleep(10)
    events.asScala.toList.sorted
  }

  /** Tags a request with its route, as the routers that Play compiles from a routes file do. */
  private def route(verb: String, path: String, action: Handler): Handler = Handler.Stage.modifyRequest(
    _.addAttr(Router.Attrs.HandlerDef, HandlerDef(getClass.getClassLoader, "router", "Controller", "action", Nil, verb, path)),
    action)

  @Test
  def serverRequestsNamedAndClientCallsReported(): Unit = {
    val server = AkkaHttpServer.fromRouterWithComponents(ServerConfig(port = Some(0), mode = Mode.Test)) { c => {
      case GET(p"/hello") => route("GET", "/hello", c.defaultActionBuilder(Results.Ok("hello")))
      // The route path keeps its regex part, and the server strips it, so the name recorded is GET
      // /users/$id.
      case GET(p"/users/$id") => route("GET", "/users/$id<[^/]+>", c.defaultActionBuilder(Results.Ok(s"user $id")))
    }}
    val system = ActorSystem("ws")
    implicit val mat: Materializer = Materializer(system)
    try {
      val url = s"http://localhost:${server.httpPort.get}"
      // Set before any request is made, because clientRequest compares each URI's port with this
      // value.
      Recorded.port = server.httpPort.get

      val scalaClient = AhcWSClient()
      assertTrue(PlayWSInstrumentation.isEnabled(scalaClient))
      // The name holds for requests this thread makes until clearName, so only /hello carries
      // greeting and /missing records null.
      Request.setName("greeting")
      assertEquals("greeting", Request.currentName)
      assertEquals("hello", Await.result(scalaClient.url(s"$url/hello").get(), 10.seconds).body)
      Request.clearName()
      assertEquals(404, Await.result(scalaClient.url(s"$url/missing").get(), 10.seconds).status)
      scalaClient.close()
      // Closing twice must still report one destruction, which is why the expected list has
      // destroyed client1 only once.
      scalaClient.close()

      val javaClient = play.libs.ws.ahc.AhcWSClient.create(
        AhcWSClientConfigFactory.forConfig(system.settings.config, getClass.getClassLoader), null, mat)
      assertTrue(PlayWSInstrumentation.isEnabled(javaClient))
      assertEquals("user 7", javaClient.url(s"$url/users/7").get().toCompletableFuture.get(10, TimeUnit.SECONDS).getBody)
      // Binds a free port and closes it at once, so the request sent there fails and the client
      // reports a ConnectException.
      val closedPort = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
      assertThrows(classOf[ExecutionException], () => javaClient.url(s"http://localhost:$closedPort/down").get()
        .toCompletableFuture.get(10, TimeUnit.SECONDS))
      javaClient.close()

      // The config of this system lists no WS instrumentations, so its client reports nothing and
      // its /hello call adds only a second served 'GET /hello' line.
      val quiet = ActorSystem("quiet", ConfigFactory.parseString("play.ws.instrumentations = []").withFallback(ConfigFactory.load()))
      val quietClient = AhcWSClient()(Materializer(quiet))
      assertFalse(PlayWSInstrumentation.isEnabled(quietClient))
      assertEquals("hello", Await.result(quietClient.url(s"$url/hello").get(), 10.seconds).body)
      quietClient.close()
      Await.result(quiet.terminate(), 30.seconds)

      // Twenty lines: two creations, two destructions, and four each of requests, responses,
      // completions and served lines.
      assertEquals(List(
        "completed 200 text/plain; charset=UTF-8 to client1 GET localhost:true/hello greeting",
        "completed 200 text/plain; charset=UTF-8 to client2 GET localhost:true/users/7 null",
        "completed 404 text/html; charset=UTF-8 to client1 GET localhost:true/missing null",
        "completed ConnectException to client2 GET localhost:false/down null",
        "created client1",
        "created client2",
        "destroyed client1",
        "destroyed client2",
        "request client1 GET localhost:true/hello greeting",
        "request client1 GET localhost:true/missing null",
        "request client2 GET localhost:false/down null",
        "request client2 GET localhost:true/users/7 null",
        "response 200 text/plain; charset=UTF-8 to client1 GET localhost:true/hello greeting",
        "response 200 text/plain; charset=UTF-8 to client2 GET localhost:true/users/7 null",
        "response 404 text/html; charset=UTF-8 to client1 GET localhost:true/missing null",
        "response ConnectException to client2 GET localhost:false/down null",
        "served '' 404",
        "served 'GET /hello' 200",
        "served 'GET /hello' 200",
        "served 'GET /users/$id' 200"
      ), recorded(20))
    } finally {
      server.stop()
      Await.result(system.terminate(), 30.seconds)
    }
  }
}
