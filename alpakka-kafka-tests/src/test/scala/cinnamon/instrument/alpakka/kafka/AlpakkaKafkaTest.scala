/*
 * Runs Alpakka Kafka producer and consumer streams against Kafka's MockProducer and MockConsumer
 * and checks the order and arguments of every instrumentation callback. withSystem starts an actor
 * system whose akka.kafka.instrumentations setting lists the given classes, then terminates that
 * system. The recording classes append tuples to one static queue, so the tests read the queue
 * through takeEvents, which also empties it. producerEvents and consumerEvents build the expected
 * lists from the fixed context strings that the recorders return, so each assertion also checks
 * that the context returned by one callback reaches the next.
 */
package cinnamon.instrument.alpakka.kafka

import akka.actor.ActorSystem
import akka.kafka.scaladsl.{Consumer, Producer}
import akka.kafka.{CommitterSettings, ConsumerSettings, ProducerMessage, ProducerSettings, Subscriptions}
import akka.stream.scaladsl.{Sink, Source}
import com.typesafe.config.ConfigFactory
import java.util.concurrent.ConcurrentLinkedQueue
import org.apache.kafka.clients.consumer.{ConsumerRebalanceListener, ConsumerRecord, MockConsumer, OffsetResetStrategy}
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

  /**
   * The returned string is the context that the producer hooks hand on, and producerEvents expects
   * it in both the modify and the started event.
   */
  override def producerSent(record: ProducerRecord[_, _]): AnyRef = { events.add(("sent", record)); "sent-context" }

  override def producerModifyRecord[K, V](record: ProducerRecord[K, V], context: AnyRef): ProducerRecord[K, V] = {
    events.add(("modify", context))
    // Sends a copy that carries a header named cnm, with the same topic, partition, key and value,
    // so that the producer's history shows whether the modified record was sent in place of the
    // original.
    new ProducerRecord(record.topic, record.partition, record.key, record.value, new RecordHeaders().add("cnm", Array[Byte](1)))
  }

  override def producerCallbackStarted(metadata: RecordMetadata, exception: Exception, context: AnyRef): AnyRef = {
    // Only the offset is recorded. A failed send has null metadata and records None, and the
    // expected events in failedSendReportsItsException depend on that.
    events.add(("started", Option(metadata).map(_.offset), exception, context)); "started-context"
  }

  override def producerCallbackCompleted(metadata: RecordMetadata, exception: Exception, context: AnyRef): Unit =
    events.add(("completed", Option(metadata).map(_.offset), exception, context))

  override def consumerReceived(record: ConsumerRecord[_, _]): AnyRef = { events.add(("received", record)); "received-context" }

  override def consumerCompleted(record: ConsumerRecord[_, _], context: AnyRef): Unit = events.add(("consumed", record, context))
}

object RecordingInstrumentation {
  /**
   * One queue is shared by every recorder and every test. It is concurrent because callbacks run
   * on stream threads while the test thread reads it.
   */
  val events = new ConcurrentLinkedQueue[Product]()

  /**
   * Each call creates a new recorder, and the system argument is unused.
   */
  def create(system: ActorSystem): AlpakkaKafkaInstrumentation = new RecordingInstrumentation
}

/** A second instrumentation, for the ensemble that two names make: it records the consumer callbacks as its own. */
class SecondInstrumentation extends EmptyAlpakkaKafkaInstrumentation {
  import RecordingInstrumentation.events

  /**
   * Marks its events with -2 and returns a context of its own, so the ensemble test can tell which
   * member got which context.
   */
  override def consumerReceived(record: ConsumerRecord[_, _]): AnyRef = { events.add(("received-2", record)); "received-2-context" }

  override def consumerCompleted(record: ConsumerRecord[_, _], context: AnyRef): Unit = events.add(("consumed-2", record, context))
}

object SecondInstrumentation {
  def create(system: ActorSystem): AlpakkaKafkaInstrumentation = new SecondInstrumentation
}

class AlpakkaKafkaTest {
  import RecordingInstrumentation.events

  /**
   * Each class name is quoted inside the HOCON list, and the rest of the configuration falls back
   * to the loaded defaults.
   */
  private def withSystem(instrumentations: Class[_]*)(test: ActorSystem => Unit): Unit = {
    val system = ActorSystem("alpakka-kafka", ConfigFactory.parseString(
      s"""akka.kafka.instrumentations = [${instrumentations.map(c => s""""${c.getName}"""").mkString(", ")}]"""
    ).withFallback(ConfigFactory.load()))
    // Clears the queue after the system is up, which drops events left over from an earlier test.
    events.clear()
    // The system is terminated even when the test throws, with a wait of up to 30 seconds.
    try test(system) finally Await.result(system.terminate(), 30.seconds)
  }

  private val tp = new TopicPartition("topic", 0)

  /**
   * Takes a snapshot of the queue and then clears it. A second call sees only events added since
   * the first, which lets one test check its producer events and its consumer events separately.
   */
  private def takeEvents(): List[Product] = {
    val taken = events.asScala.toList
    events.clear()
    taken
  }

  private def producerSettings(producer: MockProducer[String, String])(implicit system: ActorSystem) =
    ProducerSettings(system, new StringSerializer, new StringSerializer).withProducer(producer)

  /**
   * Lists the four events of one sent record. The sent context reaches modify and started, and the
   * started context reaches completed. For a failed send, offset is None and exception is the
   * failure.
   */
  private def producerEvents(record: ProducerRecord[String, String], offset: Option[Long], exception: Exception) = List(
    ("sent", record), ("modify", "sent-context"),
    ("started", offset, exception, "sent-context"), ("completed", offset, exception, "started-context"))

  private def consumerSettings(consumer: MockConsumer[String, String])(implicit system: ActorSystem) =
    ConsumerSettings(system, new StringDeserializer, new StringDeserializer).withConsumerFactory(_ => consumer)

  private def consumerRecords(values: String*) =
    // Offsets follow position: the values a and b become offsets 0 and 1, with keys ka and kb.
    values.zipWithIndex.map { case (v, i) => new ConsumerRecord(tp.topic, tp.partition, i.toLong, s"k$v", v) }

  /**
   * A beginning offset of 0 lets the EARLIEST reset strategy start at the first record. The
   * records are added inside a poll task, not at once, so they are added only when the stream's
   * consumer polls.
   */
  private def fedConsumer(records: Seq[ConsumerRecord[String, String]]) = {
    val consumer = new MockConsumer[String, String](OffsetResetStrategy.EARLIEST)
    consumer.updateBeginningOffsets(Map(tp -> java.lang.Long.valueOf(0L)).asJava)
    consumer.schedulePollTask(() => records.foreach(consumer.addRecord))
    consumer
  }

  /**
   * Each record yields received and then consumed, and consumed carries the context that
   * consumerReceived returned. The records keep the order in which the stream emitted them.
   */
  private def consumerEvents(records: Seq[ConsumerRecord[String, String]]) =
    records.flatMap(r => List(("received", r), ("consumed", r, "received-context")))

  // a single message and a multi-message: the two sends of the producer stage
  @Test def producedAndConsumedRecordsAreReported(): Unit = withSystem(classOf[RecordingInstrumentation]) { implicit system =>
    // With autoComplete set to true, each send completes at once, so the three records get offsets
    // 0, 1 and 2.
    val producer = new MockProducer[String, String](true, new StringSerializer, new StringSerializer)
    val records = List("a", "b", "c").map(v => new ProducerRecord[String, String](tp.topic, tp.partition, s"k$v", v))
    // One single message (record a) and one multi message (b and c), so that both send paths of
    // flexiFlow run.
    val messages = List(ProducerMessage.single(records.head), ProducerMessage.multi(records.tail))
    Await.result(Source(messages).via(Producer.flexiFlow(producerSettings(producer))).runWith(Sink.ignore), 10.seconds)

    val sent = producer.history.asScala.toList
    assertEquals(records.map(_.value), sent.map(_.value))
    assertTrue(sent.forall(_.headers.lastHeader("cnm") != null), "the modified records are sent")
    // Three records give twelve events, and each record's offset equals its index.
    assertEquals(records.zipWithIndex.flatMap { case (r, i) => producerEvents(r, Some(i.toLong), null) }, takeEvents())

    // Feeds the sent values back in through a consumer. The consumer's events are checked apart
    // from the producer's because takeEvents emptied the queue above.
    val consumer = fedConsumer(consumerRecords(sent.map(_.value): _*))
    val consumed = Await.result(
      Consumer.plainSource(consumerSettings(consumer), Subscriptions.assignment(tp)).take(3).runWith(Sink.seq), 10.seconds)
    assertEquals(records.map(_.value), consumed.map(_.value))
    assertEquals(consumerEvents(consumed), takeEvents())
  }

  // the committing producer sink sends with calls of its own, for a single message and a multi-message
  @Test def committableSinkRecordsAreReported(): Unit = withSystem(classOf[RecordingInstrumentation]) { implicit system =>
    val consumer = fedConsumer(consumerRecords("x", "y"))
    val producer = new MockProducer[String, String](true, new StringSerializer, new StringSerializer)
    val records = List("a", "b", "c").map(v => new ProducerRecord[String, String](tp.topic, tp.partition, s"k$v", v))
    // The record at offset 0 becomes a single message of record a, and the record at offset 1
    // becomes a multi message of b and c.
    Await.result(Consumer.committableSource(consumerSettings(consumer).withGroupId("group"), Subscriptions.assignment(tp)).take(2)
      .map(m => if (m.record.offset == 0) ProducerMessage.single(records.head, m.committableOffset)
                else ProducerMessage.multi(records.tail, m.committableOffset))
      .runWith(Producer.committableSink(producerSettings(producer), CommitterSettings(system))), 10.seconds)
    assertEquals(records.map(_.value), producer.history.asScala.map(_.value))
    // The committable source's received and consumed events land in the same queue, so they are
    // filtered out and only the producer's events remain.
    assertEquals(records.zipWithIndex.flatMap { case (r, i) => producerEvents(r, Some(i.toLong), null) },
      takeEvents().filterNot(e => Set("received", "consumed")(e.productElement(0).toString)))
  }

  @Test def partitionedSourceRecordsAreReported(): Unit = withSystem(classOf[RecordingInstrumentation]) { implicit system =>
    val records = consumerRecords("a", "b")
    // MockConsumer calls no rebalance listener: this one hands the partition to the listener, then the records
    val consumer = new MockConsumer[String, String](OffsetResetStrategy.EARLIEST) {
      override def subscribe(topics: java.util.Collection[String], listener: ConsumerRebalanceListener): Unit = {
        super.subscribe(topics, listener)
        // The first poll assigns the partition and tells the listener, and the second poll adds
        // the records, so the records arrive only after the partition is assigned.
        schedulePollTask(() => { rebalance(List(tp).asJava); listener.onPartitionsAssigned(List(tp).asJava) })
        schedulePollTask(() => records.foreach(addRecord))
      }
    }
    consumer.updateBeginningOffsets(Map(tp -> java.lang.Long.valueOf(0L)).asJava)
    // flatMapMerge with breadth 1 reads the one partition's sub-source, and take(2) ends the
    // stream after both records.
    val consumed = Await.result(Consumer.plainPartitionedSource(consumerSettings(consumer), Subscriptions.topics(tp.topic))
      .flatMapMerge(1, _._2).take(2).runWith(Sink.seq), 10.seconds)
    assertEquals(records, consumed)
    // The partitioned source must report each record just as the plain source does.
    assertEquals(consumerEvents(records), takeEvents())
  }

  @Test def failedSendReportsItsException(): Unit = withSystem(classOf[RecordingInstrumentation]) { implicit system =>
    // With autoComplete set to false, the send stays pending until errorNext completes it.
    val producer = new MockProducer[String, String](false, new StringSerializer, new StringSerializer)
    val record = new ProducerRecord[String, String](tp.topic, tp.partition, "k", "v")
    val done = Source.single(record).runWith(Producer.plainSink(producerSettings(producer)))
    val failure = new RuntimeException("send failed")
    val deadline = 10.seconds.fromNow
    // errorNext returns false while no send is pending, so the loop retries until the stream has
    // sent or ten seconds have passed.
    while (!producer.errorNext(failure) && deadline.hasTimeLeft()) Thread.sleep(10)
    assertSame(failure, assertThrows(classOf[RuntimeException], () => Await.result(done, 10.seconds)))
    // A failed send has no metadata, so the offset is None, and both callback hooks receive the
    // failure itself.
    assertEquals(producerEvents(record, None, failure), takeEvents())
  }

  // two names make an ensemble: each member gets its own context back, and members complete in reverse order
  @Test def ensembleHandsEachMemberItsContext(): Unit =
    // The two names are listed in this order, and the expected events show receipt in that order
    // and completion in reverse.
    withSystem(classOf[RecordingInstrumentation], classOf[SecondInstrumentation]) { implicit system =>
      val record = consumerRecords("a").head
      Await.result(Consumer.plainSource(consumerSettings(fedConsumer(List(record))), Subscriptions.assignment(tp))
        .take(1).runWith(Sink.ignore), 10.seconds)
      assertEquals(List(("received", record), ("received-2", record),
        ("consumed-2", record, "received-2-context"), ("consumed", record, "received-context")), takeEvents())
    }
}
