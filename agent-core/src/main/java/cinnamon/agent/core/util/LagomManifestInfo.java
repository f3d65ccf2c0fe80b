/*
 * Holds one shared ManifestInfo for a fixed package name and logs each artifact version it reads
 * at debug level.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.util.Optional;

public class LagomManifestInfo {

	private static Logger LOG = CoreAgent.getLog(LagomManifestInfo.class.getSimpleName());

	public static final LagomManifestInfo INSTANCE = new LagomManifestInfo();

	private final ManifestInfo manifestInfo;

	private LagomManifestInfo() {
		this.manifestInfo = new ManifestInfo("com.calvotor.lagom");
	}

	/**
	 * The Optional is returned unchanged; empty means no version was found, and nothing is logged
	 * then.
	 */
	public Optional<Version> getVersion(String artifactName) {
		Optional<Version> version = manifestInfo.getVersion(artifactName);
		version.ifPresent((v) -> {
			LOG.debug("Extracted " + artifactName + " version from manifest: " + v);
		});
		return version;
	}
}
