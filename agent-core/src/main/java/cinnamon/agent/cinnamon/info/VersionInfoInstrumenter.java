/*
 * The redirected call ends up returning CoreAgent's read-only view of module versions. That view
 * is filled through addModuleVersion as the agent detects modules, so VersionInfo reports what the
 * agent recorded.
 */
package cinnamon.agent.cinnamon.info;

import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Redirects the getModuleVersions call made in cinnamon.info.VersionInfo#getVersionInfo to
 * CoreAgent#getModuleVersions.
 */
public class VersionInfoInstrumenter {
    /**
     * These are internal JVM names with slashes, plus name-and-descriptor strings, as matched in
     * bytecode.
     */
    private static final String VERSION_INFO = "cinnamon/info/VersionInfo";
    private static final String CORE_AGENT = "cinnamon/agent/core/CoreAgent";
    private static final String GET_VERSION_INFO = "getVersionInfo()Ljava/util/Map;";
    private static final String GET_MODULE_VERSIONS = "getModuleVersions()Ljava/util/Map;";

    /**
     * The array is empty because the replacement call loads no local variables as arguments,
     * matching the no-parameter descriptor ()Ljava/util/Map;.
     */
    private static final Helpers.VarInsn[] NO_ARGS = {};

    /**
     * The old and new call targets share the descriptor ()Ljava/util/Map;, so the value left on
     * the stack keeps the same type.
     */
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, classBytesLoader) ->
            builder.transform(
                    VERSION_INFO,
                    Helpers.redirectCallStatically(
                        classBytesLoader,
                        VERSION_INFO,
                        GET_VERSION_INFO,
                        VERSION_INFO,
                        GET_MODULE_VERSIONS,
                        NO_ARGS,
                        CORE_AGENT,
                        GET_MODULE_VERSIONS));
}
