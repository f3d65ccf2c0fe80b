/*
 * Picks which bundled jars to load for a Play and Scala version pair and keeps both versions
 * alongside them. Play 2.7 is covered for Scala below 2.12, 2.12 and 2.13; Play 2.8 and later is
 * covered for Scala below 2.13 and 2.13. Play below 2.7, or Scala 2.14 and above, gives null after
 * a warning.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public final class PlayInstrumenterData extends ClassBytesLoader {

  private static final Logger LOG = CoreAgent.getLog(PlayInstrumenterData.class.getSimpleName());

  private final Version version;
  private final Version scalaVersion;

  /**
   * The jar names go to ClassBytesLoader, which loads from them.
   */
  public PlayInstrumenterData(final String[] jarNames, final Version version, final Version scalaVersion) {
    super(jarNames);
    this.version = version;
    this.scalaVersion = scalaVersion;
  }

  public Version getVersion() {
    return this.version;
  }

  public Version getScalaVersion() {
    return this.scalaVersion;
  }

  /**
   * Each supported pair gets its version-specific impl jar plus play-spi.jar. For example, Play
   * 2.8.1 with Scala 2.13.3 is at least 2.7 but not below 2.8, then below 2.14 but not below 2.13,
   * giving play28-213-spi-impl.jar. Callers must handle the null return.
   */
  public static PlayInstrumenterData selectFor(final Version version, final Version scalaVersion) {
    PlayInstrumenterData data = null;
    String[] jarNames = null;

    if (version.compareTo(PlayVersions.PLAY_27_VERSION) >= 0) {
      if (version.compareTo(PlayVersions.PLAY_28_VERSION) < 0) {
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
          jarNames = new String[]{"play-211-spi-impl.jar", "play-spi.jar"};
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
          jarNames = new String[]{"play-212-spi-impl.jar", "play-spi.jar"};
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
          jarNames = new String[]{"play-213-spi-impl.jar", "play-spi.jar"};
        }
      } else {
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
          jarNames = new String[]{"play28-212-spi-impl.jar", "play-spi.jar"};
        } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
          jarNames = new String[]{"play28-213-spi-impl.jar", "play-spi.jar"};
        }
      }
    }
    if (jarNames != null) {
      data = new PlayInstrumenterData(jarNames, version, scalaVersion);
    } else {
      LOG.warn("Unsupported Play version " + version + " for Scala " + scalaVersion +
          ". Not instrumenting the Play classes!");
    }
    return data;
  }
}
