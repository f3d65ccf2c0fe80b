/*
 * Checks that selectFor returns instrumenter data for a Datadog agent version below 0.66.0, and
 * null for 0.66.0, for later versions and for no version at all.
 */
package cinnamon.agent.datadog;

import cinnamon.agent.core.util.Version;
import org.junit.jupiter.api.Test;

import static cinnamon.agent.datadog.DatadogInstrumenter.DatadogInstrumenterData.selectFor;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class DatadogInstrumenterDataTest {
    @Test
    void onlyAgentsBefore0_66_0AreInstrumented() {
        // the entry dd-java-agent.version of 0.65.0 reads "0.65.0~7485cd125"
        assertNotNull(selectFor(new Version("0.65.0~7485cd125")));
        assertNull(selectFor(new Version("0.66.0")));
        assertNull(selectFor(new Version("1.68.1")));
        // A missing version gives null rather than an exception.
        assertNull(selectFor(null));
    }
}
