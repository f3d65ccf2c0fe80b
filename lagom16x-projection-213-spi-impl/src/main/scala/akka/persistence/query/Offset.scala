package akka.persistence.query

import cinnamon.instrument.lagom.projection.LagomProjectionInstrumentation

/**
 * Template of the members that the agent adds to akka-persistence-query's Offset: the time the
 * event was created, the projection instrumentation and its context, kept while the event is
 * processed. Shadows Akka's class in this module only.
 */
abstract class Offset {
  var _eventCreationTimestamp: Long = -1L
  var _cnmInstrumentationContext: AnyRef = _
  var _cnmInstrumentation: LagomProjectionInstrumentation = _

  def setEventCreationTimestamp(ts: Long): Unit = _eventCreationTimestamp = ts
  def getEventCreationTimestamp: Long = _eventCreationTimestamp

  def setInstrumentationContext(context: AnyRef): Unit = _cnmInstrumentationContext = context
  def getInstrumentationContext: AnyRef = _cnmInstrumentationContext

  def getInstrumentation: LagomProjectionInstrumentation = _cnmInstrumentation
  def setInstrumentation(instrumentation: LagomProjectionInstrumentation): Unit = _cnmInstrumentation = instrumentation
}
