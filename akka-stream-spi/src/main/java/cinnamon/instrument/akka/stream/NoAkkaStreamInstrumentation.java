/*
 * Supplies one shared instance that reports itself disabled; AkkaStreamInstrumentation falls back
 * to it when no class is configured or creating one fails.
 */
package cinnamon.instrument.akka.stream;

public final class NoAkkaStreamInstrumentation extends EmptyAkkaStreamInstrumentation {

  private static final AkkaStreamInstrumentation INSTANCE = new NoAkkaStreamInstrumentation();

  /**
   * Takes no parameters, matching the empty parameter list that the fallback in
   * AkkaStreamInstrumentation passes.
   */
  public static AkkaStreamInstrumentation create() {
    return NoAkkaStreamInstrumentation.INSTANCE;
  }

  private NoAkkaStreamInstrumentation() {
  }

  @Override
  public boolean isEnabled() {
    return false;
  }
}
