/*
 * Implements the projection hooks around one event. When the instrumentation that
 * InstrumentedOffset.findInstrumentation gives for the system is enabled, startProcessing stores
 * three things on the envelope's offset: that instrumentation, the envelope's timestamp and the
 * context from startProcessing. afterUserFlow replaces that context with the one the
 * instrumentation returns, and completedProcessing passes the latest context on. These later hooks
 * read the instrumentation from the offset, not the system, so they pass through untouched any
 * offset that startProcessing did not mark. failed gets no offset, so it looks the instrumentation
 * up again.
 */
package com.calvotor.lagom.internal.spi.projection

import akka.actor.ActorSystem
import akka.persistence.query.{EventEnvelope, Offset}
import cinnamon.instrument.lagom.projection.LagomProjectionInstrumentation
import com.calvotor.lagom.internal.spi.projection.common.InstrumentedOffset

/**
 * The instrumented ProjectionSpi hooks. Processing an event starts the actor system's projection
 * instrumentation and puts it, its context and the time the event was created on the event's
 * offset, which the later hooks are handed.
 */
object ProjectionSpiImpl {
  def startProcessing(system: ActorSystem, processId: String, envelope: EventEnvelope): EventEnvelope = {
    val instrumentation = InstrumentedOffset.findInstrumentation(system)
    if (instrumentation.isEnabled) {
      val offset = envelope.offset
      offset.setInstrumentation(instrumentation)
      offset.setEventCreationTimestamp(envelope.timestamp)
      offset.setInstrumentationContext(instrumentation.startProcessing(processId))
    }
    envelope
  }

  def afterUserFlow(processId: String, flowName: String, offset: Offset): Offset = {
    val instrumentation = enabledInstrumentation(offset)
    if (instrumentation != null)
      offset.setInstrumentationContext(
        instrumentation.afterUserFlow(offset.getEventCreationTimestamp, processId, flowName, offset.getInstrumentationContext))
    offset
  }

  def completedProcessing(processId: String, flowName: String, offset: Offset): Offset = {
    val instrumentation = enabledInstrumentation(offset)
    if (instrumentation != null)
      instrumentation.completedProcessing(offset.getEventCreationTimestamp, processId, flowName, offset.getInstrumentationContext)
    offset
  }

  def failed(system: ActorSystem, processId: String, flowName: String, cause: Throwable): Unit = {
    val instrumentation = InstrumentedOffset.findInstrumentation(system)
    if (instrumentation.isEnabled) instrumentation.failed(processId, flowName, cause)
  }

  /**
   * Gives null when the offset carries no instrumentation or when it is disabled, and both callers
   * test for null.
   */
  private def enabledInstrumentation(offset: Offset): LagomProjectionInstrumentation = {
    val instrumentation = offset.getInstrumentation
    if (instrumentation != null && instrumentation.isEnabled) instrumentation else null
  }
}
