package akka.dispatch.sysmsg

import akka.actor.PossiblyHarmful

/**
 * Template of Akka's SystemMessage with the accessors of the context that the instrumentation
 * gives a system message when it is enqueued.
 */
private[akka] trait SystemMessage extends PossiblyHarmful with Serializable {
  def cnmContext: AnyRef
  def cnmContext_=(context: AnyRef): Unit
}
