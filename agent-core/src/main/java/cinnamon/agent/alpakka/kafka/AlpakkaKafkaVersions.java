/*
 * Alpakka Kafka version bounds: 1.0 is the minimum that selectFor supports, and 2.0 switches the
 * sub-source class and pump names.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.util.Version;

public final class AlpakkaKafkaVersions {
    public final static Version ALPAKKA_KAFKA_10 = new Version("1.0");
    public final static Version ALPAKKA_KAFKA_20 = new Version("2.0");

    private AlpakkaKafkaVersions() {}
}
