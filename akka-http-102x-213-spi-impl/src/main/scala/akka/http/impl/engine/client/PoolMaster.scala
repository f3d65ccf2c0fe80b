package akka.http.impl.engine.client

import akka.actor.Actor
import akka.http.impl.settings.HostConnectionPoolSetup
import akka.http.instrument.HttpContext
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{ HttpRequest, HttpResponse }
import akka.stream.Materializer
import akka.stream.stage.TimerGraphStageLogic
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation

import scala.concurrent.Future
import scala.util.Try

/** Template of PoolMaster: it holds the extension's instrumentation and reports each client request it dispatches. */
abstract class PoolMaster {
  var cnmInstrumentation: AkkaHttpInstrumentation = _
  var cnmHasInstrumentation: Boolean = _

  def dispatchRequest(poolId: PoolId, request: HttpRequest)(implicit fm: Materializer): Future[HttpResponse] = {
    if (cnmHasInstrumentation) HttpContext.clientRequest(cnmInstrumentation, request, poolId.hcps)
    originalDispatchRequest(poolId, request)(fm)
  }

  def originalDispatchRequest(poolId: PoolId, request: HttpRequest)(implicit fm: Materializer): Future[HttpResponse]
}

/** Template of PoolMasterActor: the pool master that the actor hands to its pools gets the extension's instrumentation. */
final class PoolMasterActor extends Actor {
  private[this] val thisMaster: PoolMaster = null

  def afterInit(): Unit = {
    val http = Http(context.system)
    thisMaster.cnmInstrumentation = http.cnmInstrumentation
    thisMaster.cnmHasInstrumentation = http.cnmHasInstrumentation
  }

  // thisMaster is used by a closure, as in the library, so that its field has the same (expanded) name
  def receive: Receive = { case _ => thisMaster.hashCode() }
}

trait PoolInterface

object PoolInterface {
  /** Template of a pool's stage logic: the pool's start and stop and each request's dispatch, response and its completion. */
  abstract class Logic(poolId: PoolId, master: PoolMaster) extends TimerGraphStageLogic(null) {
    var cnmInstrumentation: AkkaHttpInstrumentation = _
    var cnmPoolContext: AnyRef = _

    def hcps: HostConnectionPoolSetup

    def onInit(poolId: PoolId): Unit =
      if (master.cnmHasInstrumentation) {
        cnmInstrumentation = master.cnmInstrumentation
        cnmPoolContext = HttpContext.poolStarted(cnmInstrumentation, hcps)
      }

    def onDispatch(request: HttpRequest): HttpRequest =
      if (cnmInstrumentation == null) request else HttpContext.dispatched(cnmInstrumentation, request)

    def onResponse(request: HttpRequest, response: Try[HttpResponse]): AnyRef =
      if (cnmInstrumentation == null) None else HttpContext.clientResponse(cnmInstrumentation, request, response)

    def onResponseComplete(context: AnyRef): Unit =
      if (cnmInstrumentation != null) cnmInstrumentation.clientResponseCompleted(context)

    def aroundPostStop(): Unit = {
      OriginalMethod.callVoid()
      if (cnmInstrumentation != null) cnmInstrumentation.clientPoolStopped(cnmPoolContext)
    }
  }
}
