package akka.http.instrument

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import akka.NotUsed
import akka.http.impl.settings.HostConnectionPoolSetup
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse, Uri }
import akka.http.scaladsl.server.PathMatcher
import akka.http.scaladsl.util.FastFuture
import akka.stream.{ Attributes, BidiShape, Inlet, Outlet }
import akka.stream.scaladsl.{ BidiFlow, Source, Tcp }
import akka.stream.stage.{ GraphStage, GraphStageLogic, InHandler, OutHandler }
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.{ Failure, Success, Try }
import scala.util.control.NonFatal

/**
 * The run-time side of the Akka HTTP templates. The agent adds every class whose name starts with
 * `akka/http/instrument/HttpContext` to the application's class loader, so the copied template
 * methods call these instead of closures of their own.
 *
 * A server request's state ([[HttpContextRequest]]) is the context of its HttpRequest and, while
 * the request handler runs, the thread's current request; the naming API and the path matchers
 * work on the current request.
 */
object HttpContext {
  private val current = new ThreadLocal[HttpContextRequest]
  private val clientName = new ThreadLocal[String]
  // connections accepted by an instrumented binding, until the server layer of each takes its own
  private val connections = new ConcurrentHashMap[(InetSocketAddress, InetSocketAddress), HttpContextConnection]

  def currentRequest: HttpContextRequest = current.get

  /** Makes `context` (a request, or null) the thread's current request and returns the previous one. */
  def swap(context: AnyRef): AnyRef = {
    val previous = current.get
    current.set(context.asInstanceOf[HttpContextRequest])
    previous
  }

  /** Makes `context` (a request) the thread's current request, unless it is null, and returns the previous one. */
  def enter(context: AnyRef): AnyRef = {
    val previous = current.get
    if (context != null) current.set(context.asInstanceOf[HttpContextRequest])
    previous
  }

  /** The request current when a completed FastFuture was made. */
  def contextOf(future: Future[_]): AnyRef = future match {
    case fulfilled: FastFuture.FulfilledFuture[_] => fulfilled.cnmContext
    case failed: FastFuture.ErrorFuture           => failed.cnmContext
    case _                                        => null
  }

  /** FastFuture's transformWith of a future not yet completed: the continuation runs with `context` current. */
  def transformLater[A, B](future: Future[A], s: A => Future[B], f: Throwable => Future[B], context: AnyRef)
                          (implicit executor: ExecutionContext): Future[B] = {
    val promise = Promise[B]()
    future.onComplete { result =>
      val previous = enter(context)
      try promise.completeWith(result match {
        case Success(a) => s(a)
        case Failure(e) => f(e)
      })
      catch { case NonFatal(e) => promise.failure(e) }
      finally swap(previous)
    }
    promise.future
  }

  /** The binding reports bound and unbound, and each accepted connection its start and end. */
  def bound(instrumentation: AkkaHttpInstrumentation, source: Source[Tcp.IncomingConnection, Future[Tcp.ServerBinding]])
    : Source[Tcp.IncomingConnection, Future[Tcp.ServerBinding]] = {
    val bindingContext = new AtomicReference[AnyRef]
    source
      .mapMaterializedValue(_.map { binding =>
        val context = instrumentation.serverBound(binding.localAddress)
        bindingContext.set(context)
        binding.whenUnbound.foreach(_ => instrumentation.serverUnbound(binding.localAddress, context))(ExecutionContext.parasitic)
        binding
      }(ExecutionContext.parasitic))
      .map { incoming =>
        val key = (incoming.localAddress, incoming.remoteAddress)
        val connection = new HttpContextConnection(instrumentation,
          instrumentation.serverConnectionStarted(incoming.remoteAddress, incoming.localAddress, bindingContext.get))
        connections.put(key, connection)
        incoming.copy(flow = incoming.flow.watchTermination() { (mat, done) =>
          done.onComplete { _ =>
            connections.remove(key)
            instrumentation.serverConnectionEnded(incoming.remoteAddress, incoming.localAddress, connection.context)
          }(ExecutionContext.parasitic)
          mat
        })
      }
  }

  /** The attributes of a connection's server layer carry the connection's state to [[HttpContextServerStage]]. */
  def connectionAttributes(incoming: Tcp.IncomingConnection, attributes: Attributes): Attributes = {
    val connection = connections.remove((incoming.localAddress, incoming.remoteAddress))
    if (connection == null) attributes else attributes and connection
  }

  def serverLayer[In](requestPreparation: BidiFlow[HttpResponse, HttpResponse, In, HttpRequest, NotUsed])
    : BidiFlow[HttpResponse, HttpResponse, In, HttpRequest, NotUsed] =
    BidiFlow.fromGraph(new HttpContextServerStage).atop(requestPreparation)

  def handler(handler: HttpRequest => Future[HttpResponse]): HttpRequest => Future[HttpResponse] =
    new HttpContextHandler(handler)

  // path matchers: the outermost matcher that matched records its pattern at the path it matched
  def enterMatcher(): Int = {
    val request = current.get
    if (request == null) -1 else request.enterMatcher()
  }

  def exitMatcher[M <: PathMatcher.Matching[_]](depth: Int, path: Uri.Path, matching: M): M = {
    val request = current.get
    if (depth >= 0 && request != null) request.exitMatcher(depth, path, matching)
    matching
  }

  /** A standard route runs: the name is what the path matchers have matched so far. */
  def routeApplied(): Unit = {
    val request = current.get
    if (request != null) request.pathName = request.resolve()
  }

  // naming API
  def setEndpointName(name: String): Unit = {
    val request = current.get
    if (request != null) request.endpointName = if (name == null) "" else name
  }

  def endpointName: String = {
    val request = current.get
    if (request == null) "" else request.endpointName
  }

  def setClientName(name: String): Unit = clientName.set(name)

  def currentClientName: String = clientName.get

  // client
  def clientRequest(instrumentation: AkkaHttpInstrumentation, request: HttpRequest, hcps: HostConnectionPoolSetup): Unit = {
    val name = clientName.get
    request.setContext(instrumentation.clientRequest(request, if (name != null) name else hcps.host + ":" + hcps.port))
  }

  def poolStarted(instrumentation: AkkaHttpInstrumentation, hcps: HostConnectionPoolSetup): AnyRef =
    instrumentation.clientPoolStarted(hcps.host, hcps.port, hcps.host + ":" + hcps.port, hcps.setup.settings.maxConnections)

  /** A 10.2 pool does not wrap the request: its context stands for the unwrapped request's too. */
  def dispatched(instrumentation: AkkaHttpInstrumentation, request: HttpRequest): HttpRequest = {
    val context = instrumentation.clientRequestDispatched(request, request.context(), request.context())
    request.setContext(context)
    instrumentation.clientModifyRequest(request, context)
  }

  def clientResponse(instrumentation: AkkaHttpInstrumentation, request: HttpRequest, response: Try[HttpResponse]): AnyRef =
    instrumentation.clientResponse(request, response, request.context())
}

/** The state of one server connection, an attribute of its server layer. */
final class HttpContextConnection(val instrumentation: AkkaHttpInstrumentation, val context: AnyRef) extends Attributes.Attribute

/** The state of one server request, from its arrival to its response. */
final class HttpContextRequest(val instrumentation: AkkaHttpInstrumentation, val request: HttpRequest, connectionContext: AnyRef) {
  @volatile var context: AnyRef = instrumentation.serverRequest(request, connectionContext)
  @volatile var suspendedContext: AnyRef = null
  @volatile var resumedContext: AnyRef = null
  /** The name from the path matchers, as it stood when a standard route ran. */
  @volatile var pathName: String = null
  /** The name given through the naming API. */
  @volatile var endpointName: String = ""
  private val mapping = instrumentation.isPathDirectiveMappingEnabled
  private val matches = new java.util.HashMap[Uri.Path, (String, Uri.Path)]
  private val frames = new java.util.ArrayList[java.lang.StringBuilder]

  /** Runs the handler with this request as the thread's current one; a response not yet there suspends the request. */
  def handle(handler: HttpRequest => Future[HttpResponse]): Future[HttpResponse] = {
    val previous = HttpContext.swap(this)
    val response = try handler(request) finally HttpContext.swap(previous)
    if (response.isCompleted) response
    else {
      suspendedContext = instrumentation.serverRequestSuspended(request, context)
      response.andThen { case _ => resumedContext = instrumentation.serverRequestResumed(request, context) }(ExecutionContext.parasitic)
    }
  }

  def enterMatcher(): Int = if (!mapping) -1 else synchronized {
    frames.add(new java.lang.StringBuilder)
    frames.size - 1
  }

  /**
   * A matcher that matched adds its pattern to the matcher around it, or, outermost, records it
   * at the path it matched: the patterns of the matchers inside it, else the text it took, or `*`
   * for a value it extracted.
   */
  def exitMatcher(depth: Int, path: Uri.Path, matching: PathMatcher.Matching[_]): Unit = synchronized {
    while (frames.size > depth + 1) frames.remove(frames.size - 1)
    if (frames.size == depth + 1) {
      val inner = frames.remove(depth)
      matching match {
        case PathMatcher.Matched(rest, extractions) =>
          val pattern =
            if (inner.length > 0) inner.toString
            else if (extractions.isInstanceOf[scala.runtime.BoxedUnit]) {
              val text = path.toString
              text.substring(0, text.length - rest.toString.length)
            } else "*"
          if (depth > 0) frames.get(depth - 1).append(pattern) else matches.put(path, (pattern, rest))
        case _ =>
      }
    }
  }

  /** The patterns recorded along the request's path, from its start. */
  def resolve(): String = synchronized {
    val name = new java.lang.StringBuilder
    var path = request.uri.path
    var entry = matches.get(path)
    while (entry != null) {
      name.append(entry._1)
      entry = if (entry._2 == path) null else { path = entry._2; matches.get(path) }
    }
    name.toString
  }

  def respond(response: HttpResponse): HttpResponse = {
    val path = if (pathName != null) pathName else resolve()
    val named = response.context() match {
      case name: String => name
      case _            => ""
    }
    instrumentation.serverResponse(request, response, path, if (endpointName.nonEmpty) endpointName else named,
      context, suspendedContext, resumedContext)
  }

  def completed(): Unit = instrumentation.serverRequestCompleted(request, context)
}

/** A request handler that runs each request of an instrumented connection as the current request. */
final class HttpContextHandler(handler: HttpRequest => Future[HttpResponse]) extends (HttpRequest => Future[HttpResponse]) {
  def apply(request: HttpRequest): Future[HttpResponse] = request.context() match {
    case context: HttpContextRequest => context.handle(handler)
    case _                           => handler(request)
  }
}

/**
 * Sits on top of the server's request preparation: reports each request of an instrumented
 * connection as it goes up to the handler, and its response, in order, as it comes down.
 */
final class HttpContextServerStage extends GraphStage[BidiShape[HttpResponse, HttpResponse, HttpRequest, HttpRequest]] {
  val responseIn: Inlet[HttpResponse] = Inlet("HttpContext.responseIn")
  val responseOut: Outlet[HttpResponse] = Outlet("HttpContext.responseOut")
  val requestIn: Inlet[HttpRequest] = Inlet("HttpContext.requestIn")
  val requestOut: Outlet[HttpRequest] = Outlet("HttpContext.requestOut")
  val shape: BidiShape[HttpResponse, HttpResponse, HttpRequest, HttpRequest] = BidiShape(responseIn, responseOut, requestIn, requestOut)

  def createLogic(attributes: Attributes): GraphStageLogic = new GraphStageLogic(shape) {
    private val connection = attributes.get[HttpContextConnection].orNull
    private val pending = new java.util.ArrayDeque[HttpContextRequest]

    setHandler(requestIn, new InHandler {
      def onPush(): Unit = {
        val request = grab(requestIn)
        if (connection != null) {
          val context = new HttpContextRequest(connection.instrumentation, request, connection.context)
          request.setContext(context)
          pending.add(context)
        }
        push(requestOut, request)
      }
      override def onUpstreamFinish(): Unit = complete(requestOut)
    })
    setHandler(requestOut, new OutHandler {
      def onPull(): Unit = pull(requestIn)
      override def onDownstreamFinish(cause: Throwable): Unit = cancel(requestIn, cause)
    })
    setHandler(responseIn, new InHandler {
      def onPush(): Unit = {
        val response = grab(responseIn)
        val context = pending.poll()
        if (context == null) push(responseOut, response)
        else {
          push(responseOut, context.respond(response))
          context.completed()
        }
      }
      override def onUpstreamFinish(): Unit = complete(responseOut)
    })
    setHandler(responseOut, new OutHandler {
      def onPull(): Unit = pull(responseIn)
      override def onDownstreamFinish(cause: Throwable): Unit = cancel(responseIn, cause)
    })
  }
}
