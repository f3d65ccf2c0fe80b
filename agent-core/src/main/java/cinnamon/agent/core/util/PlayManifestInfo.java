/*
 * Holds a single ManifestInfo, built once when the class initializes, that keeps only manifests
 * whose vendor id is com.typesafe.play; getVersion answers lookups against it by exact title.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.util.Optional;

/**
 * Singleton class that has a ManifestInfo loaded for Play packages only.
 */
public class PlayManifestInfo {
    private static Logger LOG = CoreAgent.getLog(PlayManifestInfo.class.getSimpleName());
    public static final PlayManifestInfo INSTANCE = new PlayManifestInfo();
    private final ManifestInfo playManifestInfo;

    private PlayManifestInfo() {
        playManifestInfo = new ManifestInfo("com.typesafe.play");
    }

    public Optional<Version> getVersion(String name) {
        return playManifestInfo.getVersion(name);
    }
}
