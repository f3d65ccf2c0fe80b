/*
 * Picks the implementation jar from a detected Lagom version, Scala version and SPI jar variant,
 * and keeps those values for the TransformerAdders that receive it. selectFor rejects versions
 * below the minimums from minLagomVersion and minScalaVersion. It then builds the jar name from a
 * Lagom suffix (16x or 1x), the variant and a Scala binary tag (211, 212 or 213). A null result
 * means nothing is instrumented.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public class LagomInstrumenterData extends ClassBytesLoader {
  private static final Logger LOG = CoreAgent.getLog(LagomInstrumenterData.class.getSimpleName());

  private final Version version;
  private final Version scalaVersion;
  private final String spiJar;

  public LagomInstrumenterData(String[] jarResources, Version version, Version scalaVersion, String spiJar) {
    super(jarResources);
    this.version = version;
    this.scalaVersion = scalaVersion;
    this.spiJar = spiJar;
  }

  /**
   * A null variant gives "lagom-spi.jar"; the variant "projection" gives
   * "lagom-projection-spi.jar".
   */
  public String getSPIJarName() {
    final String jarType = spiJar == null ? "" : "-" + spiJar;
    return "lagom" + jarType + "-spi.jar";
  }

  public Version getVersion() {
    return version;
  }

  public Version getScalaVersion() {
    return scalaVersion;
  }

  /**
   * Lagom 1.6 and later need Scala 2.12; older Lagom accepts Scala 2.11.
   */
  public static Version minScalaVersion(Version version) {
    return version.compareTo(LagomVersions.LAGOM_16_VERSION) >= 0 ? ScalaVersions.SCALA_2_12 : ScalaVersions.SCALA_2_11;
  }

  /**
   * Any name containing "projection" needs Lagom 1.6.2; all others need 1.5.
   */
  public static Version minLagomVersion(String spiJar) {
    return spiJar.contains("projection") ? LagomVersions.LAGOM_162_VERSION : LagomVersions.LAGOM_15_VERSION;
  }

  public static LagomInstrumenterData selectFor(Version version, Version scalaVersion, String spiJar) {
    final String jarType = spiJar == null ? "" : "-" + spiJar;
    // Passed the dashed form, which still contains "projection" when present; a null variant
    // becomes "" and so gets the 1.5 minimum.
    final Version minLagomVersion = minLagomVersion(jarType);
    final Version minScalaVersion = minScalaVersion(version);

    if (version.compareTo(minLagomVersion) < 0) {
      LOG.warn("This Cinnamon version does not support lagom" + jarType + " " + version + ". Minimum required version for this module is " + minLagomVersion + ". Please contact Calvotor support.");
      return null;
    }

    if (scalaVersion.compareTo(minScalaVersion) < 0) {
      LOG.warn("This Cinnamon version does not support Scala " + minScalaVersion + " for Lagom " + version.toString() + " . Please contact Calvotor support.");
      return null;
    }

    LagomInstrumenterData result = null;
    String[] resourceList = null;

    final String suffix = version.compareTo(LagomVersions.LAGOM_16_VERSION) >= 0 ? "16x" : "1x";

    // Example: Lagom 1.6.2, Scala 2.13 and "projection" skip the first two branches (Scala is not
    // below 2.12 or 2.13) and take the third, giving lagom16x-projection-213-spi-impl.jar.
    if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0 && version.compareTo(LagomVersions.LAGOM_16_VERSION) < 0) {
      resourceList = new String[]{"lagom" + suffix + "-" + spiJar + "-211-spi-impl.jar"};
    } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
      resourceList = new String[]{"lagom" + suffix + "-" + spiJar + "-212-spi-impl.jar"};
    } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0 && version.compareTo(LagomVersions.LAGOM_16_VERSION) >= 0) {
      resourceList = new String[]{"lagom" + suffix + "-" + spiJar + "-213-spi-impl.jar"};
    }

    if (resourceList != null) {
      result = new LagomInstrumenterData(resourceList, version, scalaVersion, spiJar);
    } else {
      // Example: Lagom 1.5 with Scala 2.13 passes both minimums but matches no branch, because the
      // 213 jars require Lagom 1.6 or later.
      LOG.warn("Unsupported Lagom version " + version + " for Scala " + scalaVersion + ". Not instrumenting the Lagom classes!");
    }

    return result;
  }
}
