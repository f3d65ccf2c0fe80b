/*
 * Lagom version thresholds used to choose minimum versions, the jar suffix and the Scala jar
 * variants.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.util.Version;

public final class LagomVersions {
  public static final Version LAGOM_15_VERSION = new Version("1.5");
  public static final Version LAGOM_16_VERSION = new Version("1.6");
  public static final Version LAGOM_162_VERSION = new Version("1.6.2");

  private LagomVersions() {
      // util class
  }
}
