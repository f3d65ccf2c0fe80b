/*
 * A single shared, disabled no-op instance, used as the fallback whenever no real instrumentation
 * can be built.
 */
package cinnamon.instrument.alpakka.kafka;

public final class NoAlpakkaKafkaInstrumentation extends EmptyAlpakkaKafkaInstrumentation {
    private static final AlpakkaKafkaInstrumentation INSTANCE = new NoAlpakkaKafkaInstrumentation();

    public static AlpakkaKafkaInstrumentation create() {
        return INSTANCE;
    }

    private NoAlpakkaKafkaInstrumentation() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
