package akka.stream

import cinnamon.instrument.alpakka.kafka.AlpakkaKafkaInstrumentation

/**
 * Template: the members the agent adds to akka.stream.Materializer. A materializer without an Alpakka Kafka
 * instrumentation of its own has none; ActorMaterializer overrides both with its fields.
 */
abstract class Materializer {
  def cnmAlpakkaKafkaInstrumentation: AlpakkaKafkaInstrumentation = null

  def cnmHasAlpakkaKafkaInstrumentation: Boolean = false
}
