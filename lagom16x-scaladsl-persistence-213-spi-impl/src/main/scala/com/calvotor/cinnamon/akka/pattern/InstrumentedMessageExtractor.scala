package com.calvotor.cinnamon.akka.pattern

import com.calvotor.lagom.scaladsl.persistence.CommandEnvelope

/** Base class for instrumented message extractor */
class InstrumentedMessageExtractor {

  /** Marks that the Lagom Scala DSL Persistence command unwrapper is instrumented. */
  def cmnInstrumentedLagomScalaDslPersistenceCommandUnwrapper: Boolean = true

  /** Fallback for messages that are not a `CommandEnvelope`. */
  def extractAfterLagomScalaDslPersistenceCommandUnwrapper(msg: AnyRef): AnyRef = ???

  /** Unwraps the payload of a `CommandEnvelope`, otherwise defers to the fallback. */
  def extract(msg: AnyRef): AnyRef = msg match {
    // The payload is typed Any, so it is cast to fit the AnyRef result; the envelope itself is
    // dropped and never returned.
    case c: CommandEnvelope => c.payload.asInstanceOf[AnyRef]
    case other              => extractAfterLagomScalaDslPersistenceCommandUnwrapper(other)
  }
}
