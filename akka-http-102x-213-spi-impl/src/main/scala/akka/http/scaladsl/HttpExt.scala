/*
 * Creates the instrumentations named in the configuration once and shares them with the client
 * pool master and the server side. cnmInitializeInstrumentation_10_2_0 fills the two cnm fields
 * and copies them onto the pool master. The binding methods then read cnmHasInstrumentation to
 * decide whether to wrap the TCP binding source and asynchronous handlers with HttpContext. Until
 * initialization runs, that flag holds its default false and everything passes through unchanged.
 * The original* methods are the unwrapped implementations that the wrappers delegate to.
 */
package akka.http.scaladsl

import akka.actor.ExtendedActorSystem
import akka.event.LoggingAdapter
import akka.http.impl.engine.client.PoolMaster
import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.http.scaladsl.settings.ServerSettings
import akka.stream.Materializer
import akka.stream.scaladsl.{ Flow, Source, Tcp }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

import scala.concurrent.Future

/**
 * Template of HttpExt: the extension creates the instrumentations named in
 * `akka.http.instrumentations` and hands them to its pool master; its bindings are reported.
 */
abstract class HttpExt extends akka.actor.Extension {
  var cnmInstrumentation: AkkaHttpInstrumentation = _
  var cnmHasInstrumentation: Boolean = _

  def system: ExtendedActorSystem
  def poolMaster: PoolMaster

  /**
   * When the config has nothing at CONFIG_PATH, create gets an empty list. Copying both fields
   * onto the pool master is what lets PoolMaster.dispatchRequest report client requests.
   */
  def cnmInitializeInstrumentation_10_2_0(): Unit = {
    val config = system.settings.config
    val names =
      if (config.hasPath(AkkaHttpInstrumentation.CONFIG_PATH)) config.getStringList(AkkaHttpInstrumentation.CONFIG_PATH)
      else java.util.Collections.emptyList[String]()
    cnmInstrumentation = AkkaHttpInstrumentation.create(names, system)
    cnmHasInstrumentation = AkkaHttpInstrumentation.isEnabled(this)
    poolMaster.cnmInstrumentation = cnmInstrumentation
    poolMaster.cnmHasInstrumentation = cnmHasInstrumentation
  }

  /**
   * Runs the original bind first, then wraps its source so that HttpContext.bound reports bound,
   * unbound and each connection. It also keeps each connection's state for that connection's
   * server layer to pick up.
   */
  def aroundTcpBind(interface: String, port: Int, settings: ServerSettings): Source[Tcp.IncomingConnection, Future[Tcp.ServerBinding]] = {
    val source = OriginalMethod.callTyped[Source[Tcp.IncomingConnection, Future[Tcp.ServerBinding]]]()
    if (cnmHasInstrumentation) HttpContext.bound(cnmInstrumentation, source) else source
  }

  /** Connections and requests of bind are reported by tcpBind and the server layer. */
  def aroundBind(interface: String, port: Int, connectionContext: ConnectionContext, settings: ServerSettings,
                 log: LoggingAdapter): Source[Http.IncomingConnection, Future[AnyRef]] =
    // Passed through unchanged: its connections come from tcpBind and are reported there.
    OriginalMethod.callTyped[Source[Http.IncomingConnection, Future[AnyRef]]]()

  /** A handler flow is not run as the current request: its requests get no names from the path matchers. */
  def bindAndHandle(handler: Flow[HttpRequest, HttpResponse, Any], interface: String, port: Int,
                    connectionContext: ConnectionContext, settings: ServerSettings, log: LoggingAdapter)
                   (implicit fm: Materializer): Future[AnyRef] =
    originalBindAndHandle(handler, interface, port, connectionContext, settings, log)(fm)

  def bindAndHandleAsync(handler: HttpRequest => Future[HttpResponse], interface: String, port: Int,
                         connectionContext: ConnectionContext, settings: ServerSettings, parallelism: Int,
                         log: LoggingAdapter)(implicit fm: Materializer): Future[AnyRef] =
    // HttpContextHandler makes each request the thread's current one while the handler runs, so
    // path matchers and the naming API can reach it. Requests whose context is not an
    // HttpContextRequest go straight to the handler.
    originalBindAndHandleAsync(if (cnmHasInstrumentation) HttpContext.handler(handler) else handler,
      interface, port, connectionContext, settings, parallelism, log)(fm)

  def originalBindAndHandle(handler: Flow[HttpRequest, HttpResponse, Any], interface: String, port: Int,
                            connectionContext: ConnectionContext, settings: ServerSettings, log: LoggingAdapter)
                           (implicit fm: Materializer): Future[AnyRef]

  def originalBindAndHandleAsync(handler: HttpRequest => Future[HttpResponse], interface: String, port: Int,
                                 connectionContext: ConnectionContext, settings: ServerSettings, parallelism: Int,
                                 log: LoggingAdapter)(implicit fm: Materializer): Future[AnyRef]
}
