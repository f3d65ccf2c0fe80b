/*
 * Shared no-op instrumentation that reports itself disabled; create takes no arguments and always
 * returns the same instance.
 */
package cinnamon.instrument.akka.http;

public final class NoAkkaHttpInstrumentation extends EmptyAkkaHttpInstrumentation {

  private static final AkkaHttpInstrumentation INSTANCE = new NoAkkaHttpInstrumentation();

  public static AkkaHttpInstrumentation create() {
    return NoAkkaHttpInstrumentation.INSTANCE;
  }

  private NoAkkaHttpInstrumentation() {
  }

  @Override
  public boolean isEnabled() {
    return false;
  }
}
