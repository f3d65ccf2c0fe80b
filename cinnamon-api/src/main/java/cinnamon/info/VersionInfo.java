package cinnamon.info;

import java.util.Collections;
import java.util.Map;

/**
 * The versions of the agent and of the libraries it instruments. The agent rewrites
 * getVersionInfo to return its own record; without the agent the map is empty.
 */
public final class VersionInfo {
    private VersionInfo() {
    }

    public static Map<String, String> getVersionInfo() {
        return getModuleVersions();
    }

    public static Map<String, String> getModuleVersions() {
        return Collections.emptyMap();
    }
}
