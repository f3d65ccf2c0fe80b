package akka.kafka.internal

import akka.stream.{Outlet, Shape}
import akka.stream.stage.GraphStageLogic
import org.apache.kafka.clients.consumer.ConsumerRecord

/**
 * Template: cnmPush, which the agent adds to BaseSingleSourceLogic and calls in pump instead of push, with the
 * record the pushed message was made of.
 */
abstract class BaseSingleSourceLogic extends GraphStageLogic(null: Shape) {
  def cnmPush(out: Outlet[Any], elem: Any, record: ConsumerRecord[_, _]): Unit = {
    val materializer = interpreter.materializer
    if (materializer.cnmHasAlpakkaKafkaInstrumentation) {
      val instrumentation = materializer.cnmAlpakkaKafkaInstrumentation
      val context = instrumentation.consumerReceived(record)
      try {
        push(out, elem)
      } finally {
        instrumentation.consumerCompleted(record, context)
      }
    } else {
      push(out, elem)
    }
  }
}
