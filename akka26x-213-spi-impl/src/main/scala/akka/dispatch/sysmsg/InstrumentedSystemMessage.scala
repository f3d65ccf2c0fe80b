package akka.dispatch.sysmsg

/**
 * The context var that the agent adds to each system message class.
 */
class InstrumentedSystemMessage {
  var cnmContext: AnyRef = _
}
