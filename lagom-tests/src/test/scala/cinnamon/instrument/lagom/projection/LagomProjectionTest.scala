/*
 * Calls Lagom's projection hooks by hand, in the order a read-side projection calls them, and
 * checks what the configured recording instrumentation saw. The first test runs three events
 * through startProcessing, the offset round trip, afterUserFlow and completedProcessing, and fails
 * the third event before its offset is handed back. The second test makes the same calls with no
 * instrumentation configured and expects every value back unchanged and no new events. The last
 * test checks that the message extractor unwraps the command envelope of either DSL and returns
 * any other message as it is.
 */
package cinnamon.instrument.lagom.projection

import akka.actor.ActorSystem
import akka.persistence.query.{EventEnvelope, Sequence}
import com.calvotor.cinnamon.akka.pattern.InstrumentedMessageExtractor
import com.calvotor.lagom.internal.javadsl.persistence.OffsetAdapter
import com.calvotor.lagom.internal.spi.projection.ProjectionSpi
import com.calvotor.lagom.{javadsl, scaladsl}
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.{assertEquals, assertNotSame, assertSame}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** A Lagom application over the stand-in, run under the agent. */
class LagomProjectionTest {

  @Test
  def aJavaDslProjectionReportsEachEventAndItsFailure(): Unit = {
    val system = ActorSystem("lagom", ConfigFactory.parseString(
      "lagom.projection.instrumentations = [\"cinnamon.instrument.lagom.projection.RecordingProjectionInstrumentation\"]"))
    try {
      // A Java DSL read-side projection as Lagom runs one: its handler gets the DSL's offset and hands it back
      try (1 to 3).foreach { n =>
        // The envelope's timestamp is 1000 times n, and afterUserFlow and completedProcessing
        // report it, as 1000 for the first event and 2000 for the second.
        val envelope = ProjectionSpi.startProcessing(system, "orders", EventEnvelope(Sequence(n), "order-1", n, s"event$n", 1000L * n))
        val dslOffset = OffsetAdapter.offsetToDslOffset(envelope.offset)
        // Thrown after startProcessing but before afterUserFlow, so the third event shows only its
        // start, followed by failed.
        if (n == 3) throw new IllegalStateException("handler failed")
        val offset = OffsetAdapter.dslOffsetToOffset(dslOffset)
        assertEquals(Sequence(n), offset)
        // The round trip gives an equal offset but a different object.
        assertNotSame(envelope.offset, offset)
        ProjectionSpi.completedProcessing("orders", "OrderEvent", ProjectionSpi.afterUserFlow("orders", "OrderEvent", offset))
      } catch { case e: IllegalStateException => ProjectionSpi.failed(system, "orders", "OrderEvent", e) }

      assertEquals(List(
        "startProcessing(orders)",
        "afterUserFlow(1000,orders,OrderEvent,started-1)",
        "completedProcessing(1000,orders,OrderEvent,flowDone-2)",
        "startProcessing(orders)",
        "afterUserFlow(2000,orders,OrderEvent,started-4)",
        "completedProcessing(2000,orders,OrderEvent,flowDone-5)",
        "startProcessing(orders)",
        "failed(orders,OrderEvent,handler failed)"), RecordingProjectionInstrumentation.events.asScala.toList)
    } finally system.terminate()
  }

  @Test
  def aProjectionWithoutInstrumentationsIsLeftAsItIs(): Unit = {
    val system = ActorSystem("plain")
    try {
      // The events queue is shared with the first test and is never cleared, so its size is
      // compared before and after.
      val before = RecordingProjectionInstrumentation.events.size
      val envelope = EventEnvelope(Sequence(7), "order-2", 7, "event7", 7000L)
      // assertSame, because with no instrumentations each hook returns the very object it was
      // given.
      assertSame(envelope, ProjectionSpi.startProcessing(system, "orders", envelope))
      val offset = OffsetAdapter.dslOffsetToOffset(OffsetAdapter.offsetToDslOffset(envelope.offset))
      assertSame(offset, ProjectionSpi.completedProcessing("orders", "OrderEvent", ProjectionSpi.afterUserFlow("orders", "OrderEvent", offset)))
      ProjectionSpi.failed(system, "orders", "OrderEvent", new IllegalStateException("handler failed"))
      assertEquals(before, RecordingProjectionInstrumentation.events.size)
    } finally system.terminate()
  }

  @Test
  def extractUnwrapsTheCommandEnvelopesOfBothDsls(): Unit = {
    val extractor = new InstrumentedMessageExtractor
    assertEquals("scala command", extractor.extract(scaladsl.persistence.CommandEnvelope("scala command")))
    assertEquals("java command", extractor.extract(javadsl.persistence.CommandEnvelope("java command")))
    val other = "not an envelope"
    // A message that is not an envelope comes back as the same object.
    assertSame(other, extractor.extract(other))
  }
}
