// Stand-in for the maker's Lagom 1.6 OffsetAdapter (Java DSL persistence), which cannot be had:
// converts the offsets of akka-persistence-query to the Java DSL's offsets and back.
package com.calvotor.lagom.internal.javadsl.persistence

import akka.persistence.query.{NoOffset, Offset, Sequence, TimeBasedUUID}
import com.calvotor.lagom.javadsl.persistence.{Offset => DslOffset}

object OffsetAdapter {
  def offsetToDslOffset(offset: Offset): DslOffset = offset match {
    case Sequence(value)      => new DslOffset.Sequence(value)
    case TimeBasedUUID(value) => new DslOffset.TimeBasedUUID(value)
    case NoOffset             => DslOffset.NONE
    case _                    => throw new IllegalArgumentException("Unsupported offset type " + offset.getClass.getName)
  }

  def dslOffsetToOffset(dslOffset: DslOffset): Offset = dslOffset match {
    case s: DslOffset.Sequence      => Sequence(s.value)
    case t: DslOffset.TimeBasedUUID => TimeBasedUUID(t.value)
    case DslOffset.NONE             => NoOffset
    case _                          => throw new IllegalArgumentException("Unsupported offset type " + dslOffset.getClass.getName)
  }
}
