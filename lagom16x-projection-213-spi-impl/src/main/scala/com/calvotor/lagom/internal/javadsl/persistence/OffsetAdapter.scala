package com.calvotor.lagom.internal.javadsl.persistence

import akka.persistence.query.Offset
import com.calvotor.lagom.javadsl.persistence.{Offset => DslOffset}

/**
 * Template of the Java DSL OffsetAdapter: the agent keeps Lagom's conversions as original* and
 * puts these in their place, which carry the instrumentation, its context and the event's creation
 * time over to the converted offset.
 */
object OffsetAdapter {
  def originalOffsetToDslOffset(offset: Offset): DslOffset = ???
  def originalDslOffsetToOffset(dslOffset: DslOffset): Offset = ???

  def offsetToDslOffset(offset: Offset): DslOffset = {
    val dslOffset = originalOffsetToDslOffset(offset)
    dslOffset.setInstrumentation(offset.getInstrumentation)
    dslOffset.setInstrumentationContext(offset.getInstrumentationContext)
    dslOffset.setEventCreationTimestamp(offset.getEventCreationTimestamp)
    dslOffset
  }

  def dslOffsetToOffset(dslOffset: DslOffset): Offset = {
    val offset = originalDslOffsetToOffset(dslOffset)
    offset.setInstrumentation(dslOffset.getInstrumentation)
    offset.setInstrumentationContext(dslOffset.getInstrumentationContext)
    offset.setEventCreationTimestamp(dslOffset.getEventCreationTimestamp)
    offset
  }
}
