package com.calvotor.lagom.internal.spi.projection

import akka.actor.ActorSystem
import akka.persistence.query.{EventEnvelope, Offset}

/**
 * Template of Lagom's ProjectionSpi hooks: the agent replaces each hook's body with the one here,
 * which hands on to ProjectionSpiImpl (added to the application with it).
 */
object ProjectionSpi {
  def startProcessing(system: ActorSystem, processId: String, envelope: EventEnvelope): EventEnvelope =
    ProjectionSpiImpl.startProcessing(system, processId, envelope)

  def afterUserFlow(processId: String, flowName: String, offset: Offset): Offset =
    ProjectionSpiImpl.afterUserFlow(processId, flowName, offset)

  def completedProcessing(processId: String, flowName: String, offset: Offset): Offset =
    ProjectionSpiImpl.completedProcessing(processId, flowName, offset)

  def failed(system: ActorSystem, processId: String, flowName: String, cause: Throwable): Unit =
    ProjectionSpiImpl.failed(system, processId, flowName, cause)
}
