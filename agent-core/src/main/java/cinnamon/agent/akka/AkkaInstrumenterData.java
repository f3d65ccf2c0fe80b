/*
 * Picks the SPI implementation jar for an Akka module from the Akka and Scala versions found at
 * run time. selectFor checks both versions against per-module minimums. If they pass, it builds a
 * jar name from an Akka tag, an optional module suffix and the Scala binary version, and the
 * result is a ClassBytesLoader over that jar. Each instance also opens the module's plain SPI jar
 * and exposes resourceTransformer, which leaves transformations unchanged but makes resource
 * lookups fall back to that jar.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public final class AkkaInstrumenterData extends ClassBytesLoader {

  private final static Logger LOG = CoreAgent.getLog(AkkaInstrumenterData.class.getSimpleName());

  private final Version version;
  private final Version scalaVersion;
  private final String spiJar;// Optional, can be null

  public AkkaInstrumenterData(String[] jarNames, Version version, Version scalaVersion, String spiJar) {
    super(jarNames);
    this.version = version;
    this.scalaVersion = scalaVersion;
    this.spiJar = spiJar;
    // Needs spiJar to be set to resolve the right SPI jar name
    this.resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
  }

  /**
   * A null spiJar gives "akka-spi.jar", and "typed" gives "akka-typed-spi.jar".
   */
  public String getSPIJarName() {
    final String suffix = spiJar == null ? "" : "-" + spiJar;
    return "akka" + suffix + "-spi.jar";
  }

  public Version getVersion() {
    return version;
  }

  public Version getScalaVersion() {
    return scalaVersion;
  }

  /**
   * Akka 2.6 and later needs at least Scala 2.12; earlier Akka accepts 2.11.
   */
  public static Version minScalaVersion(Version akkaVersion) {
    if (akkaVersion.compareTo(AkkaVersions.AKKA_26_VERSION) >= 0)
      return ScalaVersions.SCALA_2_12;
    else
      return ScalaVersions.SCALA_2_11;
  }

  /**
   * Any name containing "typed" needs Akka 2.6.1 and any other needs 2.5. selectFor passes the
   * dash-prefixed suffix, so a null module arrives as "" and gets the 2.5 minimum.
   */
  public static Version minAkkaVersion(String spiJar) {
    if (spiJar.contains("typed"))
      return AkkaVersions.AKKA_261_VERSION;
    else
      return AkkaVersions.AKKA_25_VERSION;
  }

  public static AkkaInstrumenterData selectFor(Version version, Version scalaVersion) {
    return selectFor(version, scalaVersion, null);
  }

  public static AkkaInstrumenterData selectFor(Version akkaVersion, Version scalaVersion, String spiJar) {
    AkkaInstrumenterData instrumenterData = null;
    String[] matched = null;
    final String suffix = spiJar == null ? "" : "-" + spiJar;
    final Version minAkkaVersion = minAkkaVersion(suffix);
    final Version minScalaVersion = minScalaVersion(akkaVersion);
    // Both version gates log a warning and return null, so callers must treat null as "do not
    // instrument".
    if (akkaVersion.compareTo(minAkkaVersion) < 0) {
      LOG.warn(
          "This Cinnamon version does not support akka" + suffix + " " + akkaVersion + ". Minimum required " +
              "version for this module is " + minAkkaVersion + ". Please contact Calvotor support.");
      return null;
    } else if (scalaVersion.compareTo(minScalaVersion) < 0) {
      LOG.warn(
              "This Cinnamon version does not support Scala " + minScalaVersion +
                      " for Akka " + akkaVersion +
                      " . Please contact Calvotor support.");
      return null;
    } else {
      // Only Akka from 2.5 up to but excluding 2.7 gets a jar, and Scala 2.14 or later leaves
      // matched null. For example, Akka 2.6.5 on Scala 2.13.1 with no module gives tag 26x and
      // "akka26x-213-spi-impl.jar". Module "typed" on Akka 2.6.1 with Scala 2.12.10 gives
      // "akka2x-typed-212-spi-impl.jar", because the 26x tag applies only when no module is given.
      if (akkaVersion.compareTo(AkkaVersions.AKKA_25_VERSION) >= 0 && scalaVersion.compareTo(ScalaVersions.SCALA_2_11) >= 0 && akkaVersion.compareTo(AkkaVersions.AKKA_27_VERSION) < 0) {
        String tag = spiJar == null && akkaVersion.compareTo(AkkaVersions.AKKA_26_VERSION) >= 0 ? "26x" : "2x";

        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
          matched = new String[]{"akka" + tag + suffix + "-211-spi-impl.jar"};
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
          matched = new String[]{"akka" + tag + suffix + "-212-spi-impl.jar"};
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
          matched = new String[]{"akka" + tag + suffix + "-213-spi-impl.jar"};
        }
      }
    }

    if (matched != null) {
      instrumenterData = new AkkaInstrumenterData(matched, akkaVersion, scalaVersion, spiJar);
    } else {
      LOG.warn("Unsupported Akka " + suffix + " version " + akkaVersion + " for Scala " + scalaVersion
          + ". Not instrumenting the Akka " + suffix + " classes!"
      );
    }

    return instrumenterData;
  }

  public static AkkaInstrumenterData selectFor(String version, Version scalaVersion) {
    return selectFor(new Version(version), scalaVersion);
  }


  /**
   * resourceTransformer is created before the constructor body assigns this field. It reads the
   * field only when resources() is called, so it sees the value set in the constructor.
   */
  private Resources resourcesForSPI;

  public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
    @Override
    public AgentBuilder.Transformation transform(String className, AgentBuilder.Transformation original) throws Exception {
      return original;
    }

    @Override
    public Resources resources(Resources original) {
      return original.fallbackTo(resourcesForSPI);
    }
  };
}
