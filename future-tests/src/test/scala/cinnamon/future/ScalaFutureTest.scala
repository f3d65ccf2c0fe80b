/*
 * Uses the recording instrumentation to check which hooks each kind of future reaches and with
 * which context. The futures are one made by apply, a map, a delegate, a promise failed on a
 * thread without context, and a completeWith. A second test checks that metadata attached to a
 * promise's future can be read and removed by its owner, and that a future whose context is
 * disabled reports only its creation. The event queue is not cleared between tests, so hooks
 * selects events by future identity.
 */
package cinnamon.future

import java.util.concurrent.{Executors, TimeUnit}

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.Success

import cinnamon.instrument.scala.future.ScalaFutureEnsemble.MultiScalaFutureMetadata
import cinnamon.instrument.scala.future.{ScalaFutureInstrumentation, ScalaFutureMetadata}
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull}
import org.junit.jupiter.api.Test

class ScalaFutureTest {
  import Recording._

  private def hooks(future: Future[_]): Set[(String, AnyRef)] =
    events.asScala.filter(_.future eq future).map(e => e.hook -> e.context).toSet

  @Test
  def futuresReportEachStepWithTheContextOfTheirCreation(): Unit = {
    val pool = Executors.newFixedThreadPool(2)
    implicit val ec: ExecutionContext = ExecutionContext.fromExecutor(pool)

    current.set("apply")
    // Created while the context is apply, so the body returns apply, and the map's callback also
    // sees apply, which gives apply/apply.
    val applied = Future(current.get)
    val mapped = applied.map(value => value + "/" + current.get)
    val delegated = Future.delegate(applied)
    current.set("promise")
    val promise = Promise[String]()
    val failed = promise.future.map(_.length)
    // The context is cleared before the promise fails, so the promise's completing and
    // callbackCompletedBy events record null while its callback keeps the context promise.
    current.set(null)
    promise.failure(new IllegalStateException("boom"))
    // polled, not awaited: awaiting would add callbacks of its own
    while (!mapped.isCompleted || !failed.isCompleted || !delegated.isCompleted) Thread.sleep(10)
    // Created with a null context after the futures are done, so its creation records null and its
    // completingWith records mapped's context, apply.
    val completedWith = Promise[String]().completeWith(mapped).future
    pool.shutdown()
    pool.awaitTermination(5, TimeUnit.SECONDS)

    assertEquals(Some(Success("apply/apply")), mapped.value)
    assertEquals(Some(Success("apply")), delegated.value)
    assertEquals("boom", failed.value.get.failed.get.getMessage)
    assertEquals(Set("created", "runnableScheduled", "runnableStarted", "completing", "runnableCompleted", "callbackAdded",
      "callbackCompletedBy", "callbackScheduled", "callbackStarted", "callbackCompleted").map(_ -> "apply"), hooks(applied))
    assertEquals(Set("created" -> "apply", "completing" -> "apply"), hooks(mapped))
    assertEquals(Set("runnableScheduled", "runnableStarted", "runnableCompleted").map(_ -> "apply"),
      hooks(delegated).filter(_._1.startsWith("runnable")))
    // completed on a thread without context, the promise's callback runs in the context it was added in
    assertEquals(Set("created" -> "promise", "completing" -> null, "callbackAdded" -> "promise", "callbackCompletedBy" -> null,
      "callbackScheduled" -> "promise", "callbackStarted" -> "promise", "callbackCompleted" -> "promise"), hooks(promise.future))
    assertEquals(Set("created" -> "promise", "completing" -> "promise"), hooks(failed))
    assertEquals(Set("created" -> null, "completingWith" -> "apply"), hooks(completedWith))
  }

  @Test
  def metadataStaysWithItsPromiseAndADisabledContextIsNotCarried(): Unit = {
    val promise = Promise[String]()
    // After DEFAULT and this instance both attach to the same future, this instance still reads
    // back its own value, an instance built with 0 as the first argument reads null, and
    // removeFrom returns the value that was removed.
    val shared = new MultiScalaFutureMetadata(1, 2)
    ScalaFutureMetadata.DEFAULT.attachTo(promise.future, "whole")
    shared.attachTo(promise.future, "slot 1")
    assertEquals("slot 1", shared.extractFrom(promise.future))
    assertNull(new MultiScalaFutureMetadata(0, 2).extractFrom(promise.future))
    assertEquals("slot 1", shared.removeFrom(promise.future))
    // A future that nothing was attached to yields null.
    assertNull(ScalaFutureMetadata.DEFAULT.extractFrom(Future.never))

    current.set("disabled")
    // With its context disabled, completing the promise records nothing, even though the thread
    // has a context set, so only the creation event remains.
    ScalaFutureInstrumentation.disableContext(promise.future)
    promise.success("done")
    current.remove()
    assertEquals(Set("created" -> null), hooks(promise.future))
  }
}
