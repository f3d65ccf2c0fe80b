package akka.persistence

/**
 * Template: the agent copies the field `cnmContext` and its accessor and mutator into the host's
 * PersistentImpl, where it carries the instrumentation context of one persisted event from the
 * persist call to the journal's answer.
 */
abstract class PersistentImpl extends PersistentRepr {
  var cnmContext: AnyRef = _
}
