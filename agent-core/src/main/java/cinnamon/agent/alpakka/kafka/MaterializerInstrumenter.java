/*
 * Gives materializers a slot for Alpakka Kafka instrumentation. Materializer gets accessors for a
 * cnmAlpakkaKafkaInstrumentation value and a boolean cnmHasAlpakkaKafkaInstrumentation flag.
 * ActorMaterializer gets those two as final Scala vars, together with a no-argument
 * cnmInitializeAlpakkaKafkaInstrumentation method. Both transformations take the field names and
 * types from Materializer, so they match.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.core.util.Helpers.addScalaAccessors;
import static cinnamon.agent.core.util.Helpers.addScalaFinalVarsNoArgsInit;
import static cinnamon.agent.core.util.Helpers.method;

public class MaterializerInstrumenter {
    public static final TransformerAdder<AlpakkaKafkaInstrumenterData> instance = (builder, data) -> builder
        .transform(
            Materializer.name,
            addScalaAccessors(
                data,
                Materializer.name,
                Materializer.cnmAlpakkaKafkaInstrumentation,
                Materializer.cnmAlpakkaKafkaInstrumentationType,
                Materializer.cnmHasAlpakkaKafkaInstrumentation,
                Materializer.cnmHasAlpakkaKafkaInstrumentationType
            )
        )
        .transform(
            ActorMaterializer.name,
            addScalaFinalVarsNoArgsInit(
                data,
                ActorMaterializer.name,
                ActorMaterializer.cnmInitializeAlpakkaKafkaInstrumentation,
                Materializer.cnmAlpakkaKafkaInstrumentation,
                Materializer.cnmAlpakkaKafkaInstrumentationType,
                Materializer.cnmHasAlpakkaKafkaInstrumentation,
                Materializer.cnmHasAlpakkaKafkaInstrumentationType
            )
        );

    /**
     * Type of the instrumentation field; the class itself is one of those that
     * AlpakkaKafkaInstrumenter copies from the SPI jar.
     */
    static class AlpakkaKafkaInstrumentation {
        static final String name = "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaInstrumentation";
        static final String type = Helpers.objectType(name);
    }

    static class Materializer {
        static final String name = "akka/stream/Materializer";
        static final String cnmAlpakkaKafkaInstrumentation = "cnmAlpakkaKafkaInstrumentation";
        static final String cnmAlpakkaKafkaInstrumentationType = AlpakkaKafkaInstrumentation.type;
        static final String cnmHasAlpakkaKafkaInstrumentation = "cnmHasAlpakkaKafkaInstrumentation";
        /**
         * Descriptor of the flag that goes with the instrumentation value.
         */
        static final String cnmHasAlpakkaKafkaInstrumentationType = Helpers.BOOLEAN_TYPE;
    }

    static class ActorMaterializer {
        static final String name = "akka/stream/ActorMaterializer";
        /**
         * Takes no arguments and returns void, the shape passed to addScalaFinalVarsNoArgsInit for
         * ActorMaterializer.
         */
        static final String cnmInitializeAlpakkaKafkaInstrumentation =
            method("cnmInitializeAlpakkaKafkaInstrumentation", "", Helpers.VOID_TYPE);
    }
}
