/*
 * Records every Lagom projection callback as a string in one queue shared by all instances, and
 * hands back contexts numbered by the queue's size. A test can then check that afterUserFlow and
 * completedProcessing receive the context that the step before them returned.
 */
package cinnamon.instrument.lagom.projection

import akka.actor.ActorSystem

import java.util.concurrent.ConcurrentLinkedQueue

/** Records each callback with its arguments; each context names the step that made it. */
class RecordingProjectionInstrumentation extends EmptyLagomProjectionInstrumentation {
  import RecordingProjectionInstrumentation.events

  override def startProcessing(processId: String): AnyRef = {
    events.add(s"startProcessing($processId)")
    // The number is the queue's size after the add, so the first start on an empty queue returns
    // started-1.
    s"started-${events.size}"
  }

  override def afterUserFlow(offset: Long, processId: String, flowName: String, context: AnyRef): AnyRef = {
    events.add(s"afterUserFlow($offset,$processId,$flowName,$context)")
    s"flowDone-${events.size}"
  }

  override def completedProcessing(offset: Long, processId: String, flowName: String, context: AnyRef): Unit =
    events.add(s"completedProcessing($offset,$processId,$flowName,$context)")

  override def failed(processId: String, flowName: String, cause: Throwable): Unit =
    events.add(s"failed($processId,$flowName,${cause.getMessage})")
}

object RecordingProjectionInstrumentation {
  val events = new ConcurrentLinkedQueue[String]

  def create(system: ActorSystem): LagomProjectionInstrumentation = new RecordingProjectionInstrumentation
}
