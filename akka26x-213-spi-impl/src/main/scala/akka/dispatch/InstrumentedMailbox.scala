/*
 * Wraps Mailbox's setAsScheduled, setAsIdle and run so that the mailbox's actor is reported to its
 * system's instrumentation. No report is made when the mailbox has no actor or the system has no
 * instrumentation.
 */
package akka.dispatch

import cinnamon.agent.api.OriginalMethod

/**
 * Wrappers of Mailbox's scheduling, idling and running, reported for the mailbox's actor.
 */
abstract class InstrumentedMailbox extends Mailbox(null) {

  def aroundSetAsScheduled(): Boolean = {
    val scheduled = OriginalMethod.callBoolean()
    // Only a scheduling that the original accepted (true) is reported, while idling is reported
    // whatever the original returns.
    if (scheduled && (actor ne null) && actor.systemImpl.hasInstrumentation)
      actor.systemImpl.instrumentation.mailboxScheduled(actor.self)
    scheduled
  }

  def aroundSetAsIdle(): Boolean = {
    val idle = OriginalMethod.callBoolean()
    if ((actor ne null) && actor.systemImpl.hasInstrumentation)
      actor.systemImpl.instrumentation.mailboxIdle(actor.self)
    idle
  }

  def aroundRun(): Unit = {
    // Computed once so that run start and run completion stay paired; the finally reports
    // completion even when run throws.
    val instrumented = (actor ne null) && actor.systemImpl.hasInstrumentation
    if (instrumented) actor.systemImpl.instrumentation.mailboxRunStarted(actor.self)
    try OriginalMethod.callVoid()
    finally if (instrumented) actor.systemImpl.instrumentation.mailboxRunCompleted(actor.self)
  }
}
