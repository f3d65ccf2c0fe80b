/*
 * Holds Datadog version constants, parsed by splitting on dots or tildes.
 */
package cinnamon.agent.datadog;

import cinnamon.agent.core.util.Version;

public class DatadogVersion {
    public static Version DATADOG_0_66_0 = fromString("0.66.0");

    public static Version fromString(String value) {
        return new Version(value, "[.~]");
    }
}
