package cinnamon.agent;

/**
 * Tracks the version of the Agent.
 */
public final class Version {
  private Version() {
  }

  /**
   * Used in the greeting and registered as the "agent" module version.
   */
  public static final String current = "2.15.0";
}
