/*
 * Reads the Akka version from the current field of akka/Version$.class, falling back to the
 * Version field of akka/actor/ActorSystem$.class.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;

import java.util.Optional;

public final class AkkaInstrumenter {

  public static Optional<Version> getAkkaVersion(Resources resources) {
    return new VersionReader("akka/Version$.class", "current")
        .withFallback("akka/actor/ActorSystem$.class", "Version")
        .readFrom(resources);
  }
}
