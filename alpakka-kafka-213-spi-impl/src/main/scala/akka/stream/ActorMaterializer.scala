package akka.stream

import akka.actor.ActorSystem
import cinnamon.instrument.alpakka.kafka.AlpakkaKafkaInstrumentation

/**
 * Template: the fields the agent adds to akka.stream.ActorMaterializer, with their accessors, and the code it
 * runs at the end of the constructor, which creates the instrumentation that `akka.kafka.instrumentations`
 * names for the materializer's actor system.
 */
abstract class ActorMaterializer {
  var cnmAlpakkaKafkaInstrumentation: AlpakkaKafkaInstrumentation = _

  var cnmHasAlpakkaKafkaInstrumentation: Boolean = _

  def system: ActorSystem

  def cnmInitializeAlpakkaKafkaInstrumentation(): Unit = {
    cnmAlpakkaKafkaInstrumentation = AlpakkaKafkaInstrumentation.createFor(system)
    cnmHasAlpakkaKafkaInstrumentation = cnmAlpakkaKafkaInstrumentation != null && cnmAlpakkaKafkaInstrumentation.isEnabled
  }
}
