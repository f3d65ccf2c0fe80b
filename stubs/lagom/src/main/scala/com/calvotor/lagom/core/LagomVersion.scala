// Stand-in for the maker's Lagom 1.6 LagomVersion (com.calvotor.lagom.core), which cannot be had:
// the agent reads the Lagom version from the string stored in `current`.
package com.calvotor.lagom.core

object LagomVersion {
  val current: String = "1.6.5"
}
