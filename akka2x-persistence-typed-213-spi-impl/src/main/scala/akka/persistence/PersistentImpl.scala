package akka.persistence

/**
 * Compile-only: the classic template (akka2x-persistence-213-spi-impl) adds `cnmContext` to the
 * host's PersistentImpl; the typed templates read and write it. Not shipped in this jar.
 */
abstract class PersistentImpl extends PersistentRepr {
  var cnmContext: AnyRef = _
}
