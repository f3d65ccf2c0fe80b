// Stand-in for the maker's Lagom 1.6 ProjectionSpi, which cannot be had: the hooks that a projection
// calls for each event it processes. Uninstrumented they hand their argument back; the agent
// replaces their bodies.
package com.calvotor.lagom.internal.spi.projection

import akka.actor.ActorSystem
import akka.persistence.query.{EventEnvelope, Offset}

object ProjectionSpi {
  /** Called with each event before the user flow runs. */
  def startProcessing(system: ActorSystem, processId: String, envelope: EventEnvelope): EventEnvelope = envelope

  /** Called with the event's offset once the user flow is done, before the offset is stored. */
  def afterUserFlow(processId: String, flowName: String, offset: Offset): Offset = offset

  /** Called with the event's offset once it is stored. */
  def completedProcessing(processId: String, flowName: String, offset: Offset): Offset = offset

  /** Called when the projection fails. */
  def failed(system: ActorSystem, processId: String, flowName: String, cause: Throwable): Unit = ()
}
