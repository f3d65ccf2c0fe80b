/*
 * Reconciles a given library version with the one recorded in a jar's manifest, preferring the
 * manifest's.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.util.Optional;

public class AkkaManifestInfo {

    private static Logger LOG = CoreAgent.getLog(AkkaManifestInfo.class.getSimpleName());

    /**
     * A single shared instance; the constructor is private.
     */
    public static final AkkaManifestInfo INSTANCE = new AkkaManifestInfo();

    private final ManifestInfo akkaManifestInfo;

    private AkkaManifestInfo() {
        // All lookups go through this one ManifestInfo, built from fixed identifying strings.
        this.akkaManifestInfo = new ManifestInfo("com.typesafe.akka", "Calvotor Inc.");
    }

    /**
     * Returns the given version when the manifest has none, and otherwise returns the found one,
     * warning if the two differ. For example, given 1.0 and found 1.1, it warns and returns 1.1.
     */
    public Version getVersion(String jarName, Version version) {
        Optional<Version> foundVersion = akkaManifestInfo.getVersion(jarName);
        if (!foundVersion.isPresent()) {
            return version;
        }

        Version newVersion = foundVersion.get();
        if (newVersion.compareTo(version) != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("Agent detected conflicting versions: akka-actor [")
                    .append(version.toString())
                    .append("] - ")
                    .append(jarName)
                    .append(" [")
                    .append(newVersion.toString())
                    .append("]. Using [")
                    .append(newVersion.toString())
                    .append("] when instrumenting the ")
                    .append(jarName)
                    .append(" module.");
            LOG.warn(() -> builder.toString());
        }

        return newVersion;
    }
}
