/*
 * Holds the Akka release thresholds compared with the detected Akka version; each name joins the
 * digits of its version string, so AKKA_2510 is 2.5.10.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.util.Version;

public final class AkkaVersions {
  private AkkaVersions() {}

  /**
   * The lowest supported Akka for modules without "typed" in their name.
   */
  public static final Version AKKA_25_VERSION = new Version("2.5");
  public static final Version AKKA_255_VERSION = new Version("2.5.5");
  public static final Version AKKA_256_VERSION = new Version("2.5.6");
  public static final Version AKKA_257_VERSION = new Version("2.5.7");
  public static final Version AKKA_258_VERSION = new Version("2.5.8");
  public static final Version AKKA_2510_VERSION = new Version("2.5.10");
  public static final Version AKKA_2514_VERSION = new Version("2.5.14");
  public static final Version AKKA_2519_VERSION = new Version("2.5.19");
  public static final Version AKKA_2521_VERSION = new Version("2.5.21");
  public static final Version AKKA_2527_VERSION = new Version("2.5.27");
  public static final Version AKKA_26_VERSION = new Version("2.6");
  public static final Version AKKA_261_VERSION = new Version("2.6.1");
  public static final Version AKKA_267_VERSION = new Version("2.6.7");
  /**
   * The exclusive upper bound: Akka at or above this version gets no SPI implementation jar from
   * AkkaInstrumenterData.selectFor.
   */
  public static final Version AKKA_27_VERSION = new Version("2.7");
}
