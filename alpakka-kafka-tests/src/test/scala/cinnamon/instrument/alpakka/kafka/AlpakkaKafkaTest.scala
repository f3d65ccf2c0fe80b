package cinnamon.instrument.alpakka.kafka

import akka.actor.ActorSystem
import akka.kafka.scaladsl.{Consumer, Producer}
import akka.kafka.{ConsumerSettings, ProducerSettings, Subscriptions}
import akka.stream.scaladsl.{Sink, Source}
import com.typesafe.config.ConfigFactory
import java.util.concurrent.ConcurrentLinkedQueue
import org.apache.kafka.clients.consumer.{ConsumerRecord, MockConsumer, OffsetResetStrategy}
import org.apache.kafka.clients.producer.{MockProducer, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.internals.RecordHeaders
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/** The instrumentation that `akka.kafka.instrumentations` names: it records each callback with its arguments. */
class RecordingInstrumentation extends EmptyAlpakkaKafkaInstrumentation {
  import RecordingInstrumentation.events

  override def producerSent(record: ProducerRecord[_, _]): AnyRef = { events.add(("sent", record)); "sent-context" }

  override def producerModifyRecord[K, V](record: ProducerRecord[K, V], context: AnyRef): ProducerRecord[K, V] = {
    events.add(("modify", context))
    new ProducerRecord(record.topic, record.partition, record.key, record.value, new RecordHeaders().add("cnm", Array[Byte](1)))
  }

  override def producerCallbackStarted(metadata: RecordMetadata, exception: Exception, context: AnyRef): AnyRef = {
    events.add(("started", metadata, exception, context)); "started-context"
  }

  override def producerCallbackCompleted(metadata: RecordMetadata, exception: Exception, context: AnyRef): Unit =
    events.add(("completed", metadata, exception, context))

  override def consumerReceived(record: ConsumerRecord[_, _]): AnyRef = { events.add(("received", record)); "received-context" }

  override def consumerCompleted(record: ConsumerRecord[_, _], context: AnyRef): Unit = events.add(("consumed", record, context))
}

object RecordingInstrumentation {
  val events = new ConcurrentLinkedQueue[Product]()

  def create(system: ActorSystem): AlpakkaKafkaInstrumentation = new RecordingInstrumentation
}

class AlpakkaKafkaTest {
  import RecordingInstrumentation.events

  private def withSystem(test: ActorSystem => Unit): Unit = {
    val system = ActorSystem("alpakka-kafka", ConfigFactory.parseString(
      s"""akka.kafka.instrumentations = ["${classOf[RecordingInstrumentation].getName}"]"""
    ).withFallback(ConfigFactory.load()))
    events.clear()
    try test(system) finally Await.result(system.terminate(), 30.seconds)
  }

  private val tp = new TopicPartition("topic", 0)

  private def takeEvents(): List[Product] = {
    val taken = events.asScala.toList
    events.clear()
    taken
  }

  @Test def producedAndConsumedRecordsAreReported(): Unit = withSystem { implicit system =>
    val producer = new MockProducer[String, String](true, new StringSerializer, new StringSerializer)
    val producerSettings = ProducerSettings(system, new StringSerializer, new StringSerializer).withProducer(producer)
    val records = List("a", "b").map(v => new ProducerRecord[String, String](tp.topic, tp.partition, s"k$v", v))
    Await.result(Source(records).runWith(Producer.plainSink(producerSettings)), 10.seconds)

    val sent = producer.history.asScala.toList
    assertEquals(records.map(_.value), sent.map(_.value))
    assertTrue(sent.forall(_.headers.lastHeader("cnm") != null), "the modified records are sent")
    val produced = takeEvents()
    assertEquals(records.flatMap(r => List("sent", "modify", "started", "completed")), produced.map(_.productElement(0)))
    assertEquals(records, produced.collect { case ("sent", r) => r })
    produced.collect { case ("started", m: RecordMetadata, e, c) => assertEquals((tp.topic, null, "sent-context"), (m.topic, e, c)) }
    assertEquals(records.map(_ => "started-context"), produced.collect { case ("completed", _, null, c) => c })

    val consumer = new MockConsumer[String, String](OffsetResetStrategy.EARLIEST)
    consumer.updateBeginningOffsets(Map(tp -> java.lang.Long.valueOf(0L)).asJava)
    consumer.schedulePollTask(() => sent.zipWithIndex.foreach { case (r, i) =>
      consumer.addRecord(new ConsumerRecord(tp.topic, tp.partition, i.toLong, r.key, r.value))
    })
    val consumerSettings = ConsumerSettings(system, new StringDeserializer, new StringDeserializer)
      .withConsumerFactory(_ => consumer)
    val consumed = Await.result(
      Consumer.plainSource(consumerSettings, Subscriptions.assignment(tp)).take(2).runWith(Sink.seq), 10.seconds)
    val received = takeEvents()
    assertEquals(consumed.flatMap(r => List(("received", r), ("consumed", r, "received-context"))), received)
    assertEquals(records.map(_.value), consumed.map(_.value))
  }
}
