package akka.http.scaladsl.server

import akka.http.instrument.HttpContext
import akka.http.scaladsl.model.Uri
import cinnamon.agent.api.OriginalMethod

import scala.concurrent.Future

abstract class StandardRoute extends Route

/** Template of the StandardRoute object: every standard route is named when it runs. */
object StandardRoute {
  def aroundApply(route: Route): StandardRoute = new NamedStandardRoute(OriginalMethod.callTyped[StandardRoute]())
}

/** A standard route that, when it runs, names the current request after the path matchers that matched so far. */
final class NamedStandardRoute(route: StandardRoute) extends StandardRoute {
  def apply(context: RequestContext): Future[RouteResult] = {
    HttpContext.routeApplied()
    route(context)
  }
}

/** Template of the path matchers' apply: what a matcher matched names the current request. */
abstract class InstrumentedPathMatcher extends PathMatcher[Unit] {
  def applyMatching(path: Uri.Path): PathMatcher.Matching[Unit] = {
    val depth = HttpContext.enterMatcher()
    HttpContext.exitMatcher(depth, path, OriginalMethod.callTyped[PathMatcher.Matching[Unit]]())
  }

  def applyMatched(path: Uri.Path): PathMatcher.Matched[Unit] = {
    val depth = HttpContext.enterMatcher()
    HttpContext.exitMatcher(depth, path, OriginalMethod.callTyped[PathMatcher.Matched[Unit]]())
  }
}
