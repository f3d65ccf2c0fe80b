package com.calvotor.cinnamon.akka.pattern

import com.calvotor.lagom.javadsl.persistence.CommandEnvelope

/** Template of the instrumented message extractor for Lagom's Java DSL persistence */
class InstrumentedMessageExtractor {

  /** Marks that the Lagom Java DSL Persistence command unwrapper is instrumented. */
  def cmnInstrumentedLagomJavaDslPersistenceCommandUnwrapper: Boolean = true

  /** The extract that was there before, kept by the agent under this name. */
  def extractAfterLagomJavaDslPersistenceCommandUnwrapper(msg: AnyRef): AnyRef = ???

  /** Unwraps the payload of a Java DSL `CommandEnvelope`, otherwise defers to the extract before. */
  def extract(msg: AnyRef): AnyRef = msg match {
    case c: CommandEnvelope => c.payload.asInstanceOf[AnyRef]
    case other              => extractAfterLagomJavaDslPersistenceCommandUnwrapper(other)
  }
}
