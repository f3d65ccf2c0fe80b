/*
 * Reads a version string from a constant assigned to a field of a class. It tries the primary
 * class and field first, then each registered fallback in order. withFallback chains extra
 * candidates onto the same reader, and readFrom returns the first candidate that yields a version,
 * or empty when none does.
 */
package cinnamon.agent.core.util;

import cinnamon.agent.core.CoreAgent;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class VersionReader {
    private static final Logger LOG = CoreAgent.getLog(VersionReader.class.getSimpleName());
    private final String className;
    private final String fieldName;
    private final List<VersionReader> fallbacks = new ArrayList<>();

    public VersionReader(String className, String fieldName) {
        this.className = className;
        this.fieldName = fieldName;
    }

    public VersionReader withFallback(String className, String fieldName) {
        fallbacks.add(new VersionReader(className, fieldName));
        return this;
    }

    @Override
    public String toString() {
        return "VersionReader(" +
                "className='" + className + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", fallbacks=" + fallbacks +
                ')';
    }

    /**
     * Candidates are mapped lazily, so a later fallback is read only when the earlier ones yield
     * Version.ZERO. The identity comparison works because readFromClass returns that exact
     * sentinel for every failure.
     */
    public Optional<Version> readFrom(Resources resources) {
        return Stream.concat(Stream.of(this), fallbacks.stream())
                .map(reader -> readFromClass(reader, resources))
                .filter(version -> version != Version.ZERO)
                .findFirst();
    }

    private Version readFromClass(VersionReader reader, Resources resources) {
        try {
            // The constructor body is searched first, and the static initializer only when the
            // constructor gives nothing.
            String version = ConstantAssignmentChecker.getValue(String.class, resources, reader.className, "<init>", reader.fieldName);
            if (version == null) {
                version = ConstantAssignmentChecker.getValue(String.class, resources, reader.className, "<clinit>", reader.fieldName);
            }
            return Optional.ofNullable(version)
                    .map(Version::new)
                    .orElse(Version.ZERO);
        } catch (IOException e) {
            LOG.debug("Could not read version field " + reader.fieldName + " in class " + reader.className);
            return Version.ZERO;
        }
    }
}
