/*
 * Finds the version of an attached Datadog Java agent by scanning the JVM's input arguments for
 * -javaagent entries. It opens each named jar as a zip and reads the first line of its
 * dd-java-agent.version entry. Streams are lazy, so jars are opened one at a time and scanning
 * stops at the first version found; empty means no jar produced one.
 */
package cinnamon.agent.datadog;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DatadogAgentVersionReader {
    private static final Logger LOG = CoreAgent.getLog(DatadogAgentVersionReader.class.getSimpleName());

    private static final String JAVAAGENT_ARG_PREFIX = "-javaagent:";
    private static final String DD_JAVA_AGENT_VERSION_RESOURCE = "dd-java-agent.version";

    public static Optional<String> getDatadogAgentVersion() {
        return ManagementFactory.getRuntimeMXBean()
                .getInputArguments()
                .stream()
                .flatMap(arg -> {
                    if (arg.startsWith(JAVAAGENT_ARG_PREFIX)) {
                        String jarName = arg.substring(JAVAAGENT_ARG_PREFIX.length());
                        // Agent options follow the first '=', so "-javaagent:/opt/dd.jar=a=b"
                        // becomes "/opt/dd.jar"; a '=' at index zero is left in place.
                        int delim = jarName.indexOf("=");
                        if (delim > 0) {
                            jarName = jarName.substring(0, delim);
                        }
                        return Stream.of(jarName);
                    }

                    return Stream.empty();
                })
                .flatMap(jar -> {
                    try (ZipFile jarFile = new ZipFile(jar)) {
                        ZipEntry versionFile = jarFile.getEntry(DD_JAVA_AGENT_VERSION_RESOURCE);
                        if (versionFile != null) {
                            try (InputStream stream = jarFile.getInputStream(versionFile)) {
                                // Only the first line counts; an empty entry yields no version and
                                // the next jar is tried.
                                Optional<String> line = new BufferedReader(new InputStreamReader(stream)).lines().findFirst();
                                if (line.isPresent()) {
                                    return Stream.of(line.get());
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A missing or unreadable jar is only logged at debug level and skipped.
                        LOG.debug("Couldn't read Datadog agent version!", e);
                    }

                    return Stream.empty();
                })
                .findFirst();
    }
}
