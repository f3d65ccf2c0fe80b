// Stand-in for the maker's Lagom 1.6 Scala DSL CommandEnvelope, which cannot be had: a command sent
// to a persistent entity, wrapped around its payload.
package com.calvotor.lagom.scaladsl.persistence

final case class CommandEnvelope(payload: Any)
