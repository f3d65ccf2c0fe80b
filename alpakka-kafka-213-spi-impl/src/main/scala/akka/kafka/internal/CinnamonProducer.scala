/*
 * Sends Kafka producer records, optionally through instrumentation found on the stage's
 * materializer: the record is registered, possibly rewritten, and its completion callback wrapped
 * so instrumentation brackets it; without instrumentation, record and callback go straight to the
 * producer.
 */
package akka.kafka.internal

import akka.stream.stage.GraphStageLogic
import org.apache.kafka.clients.producer._

object CinnamonProducer {
  // Wraps the user callback so instrumentation brackets its execution
  class CinnamonCallback(callback: Callback,
                         instrumentation: cinnamon.instrument.alpakka.kafka.AlpakkaKafkaInstrumentation,
                         sentContext: Object) extends Callback {
    override def onCompletion(metadata: RecordMetadata, exception: Exception): Unit = {
      val startedContext = instrumentation.producerCallbackStarted(metadata, exception, sentContext)
      try {
        callback.onCompletion(metadata, exception)
      } finally {
        // Runs in finally so completion is reported even when the user callback throws, passing
        // the context returned at start rather than the sent one.
        instrumentation.producerCallbackCompleted(metadata, exception, startedContext)
      }
    }
  }

  def send[K, V](producer: Producer[K, V], record: ProducerRecord[K, V], callback: Callback, logic: GraphStageLogic) = {
    if (logic.interpreter.materializer.cnmHasAlpakkaKafkaInstrumentation) {
      val instrumentation = logic.interpreter.materializer.cnmAlpakkaKafkaInstrumentation
      val sentContext = instrumentation.producerSent(record)
      // Needs the context from producerSent, so that call must come first.
      val newRecord = instrumentation.producerModifyRecord(record, sentContext)
      producer.send(newRecord, new CinnamonCallback(callback, instrumentation, sentContext))
    } else {
      producer.send(record, callback)
    }
  }
}
