/*
 * Checks the Alpakka Kafka and Scala version pairs for which selectFor gives data, with null
 * meaning not instrumented.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.Version;
import org.junit.jupiter.api.Test;

import static cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData.selectFor;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class AlpakkaKafkaInstrumenterDataTest {
    @Test
    void alpakkaKafkaFrom1_0OnScala2_11To2_13IsInstrumented() {
        assertNotNull(selectFor(new Version("2.1.0"), new Version("2.13.18")));
        assertNotNull(selectFor(new Version("1.0"), new Version("2.11.12")));
        // 0.22 falls below the lowest accepted Alpakka version, 1.0, while Scala 2.10 and 3.0 lie
        // outside 2.11 to 2.13.
        assertNull(selectFor(new Version("0.22"), new Version("2.12.10")));
        assertNull(selectFor(new Version("2.1.0"), new Version("2.10.7")));
        assertNull(selectFor(new Version("2.1.0"), new Version("3.0.0")));
    }
}
