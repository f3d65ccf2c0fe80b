/*
 * Checks that a typed actor's stash and ask are reported by a recording instrumentation configured
 * through akka.instrumentations, and that nothing is reported when none is configured. The holding
 * behavior stashes Hold messages, answers Echo and, on Release, unstashes everything into ready.
 * The tests poll the recorder's shared event list for regexes and count exact strings in it.
 */
package cinnamon.instrument.akka

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import akka.actor.typed.{ ActorRef, ActorSystem, Behavior, Props, SpawnProtocol }
import akka.actor.typed.scaladsl.{ Behaviors, StashBuffer }
import akka.actor.typed.scaladsl.AskPattern._
import akka.actor.typed.scaladsl.adapter._
import akka.util.Timeout
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.{ assertEquals, assertTrue, fail }
import org.junit.jupiter.api.Test

object TypedActorInstrumentationTest {
  sealed trait Command
  final case class Hold(text: String) extends Command
  case object Release extends Command
  final case class Echo(text: String, replyTo: ActorRef[String]) extends Command

  /**
   * Echo is answered while holding, so an ask works before and after Release.
   */
  def holding(stash: StashBuffer[Command]): Behavior[Command] = Behaviors.receiveMessage {
    case hold: Hold => stash.stash(hold); Behaviors.same
    // The stashed messages are handed to ready, which ignores Hold, so their handling shows only
    // in the recorded events.
    case Release    => stash.unstashAll(ready)
    case Echo(text, replyTo) => replyTo ! text; Behaviors.same
  }

  val ready: Behavior[Command] = Behaviors.receiveMessage {
    case Echo(text, replyTo) => replyTo ! text; Behaviors.same
    // Ignores Hold and Release.
    case _                   => Behaviors.same
  }
}

/**
 * A typed application run under the agent with the recording instrumentation configured.
 */
class TypedActorInstrumentationTest {
  import TypedActorInstrumentationTest._

  /**
   * A live view of a queue shared by every test; the quiet test relies on its own actor name to
   * keep earlier tests' events out of its check.
   */
  private def events = TypedRecordingInstrumentation.events.asScala

  /**
   * Polls every 10 ms for up to ten seconds, returns once any event matches the whole regex, and
   * otherwise fails with all events in the message.
   */
  private def await(regex: String): Unit = {
    val deadline = System.nanoTime + 10.seconds.toNanos
    while (System.nanoTime < deadline) {
      if (events.exists(_.matches(regex))) return
      Thread.sleep(10)
    }
    fail(s"No callback matches $regex in $events")
  }

  /**
   * An empty instrumentations string gives an empty list, as the quiet test uses. The system is
   * terminated and awaited even when the test fails.
   */
  private def withSystem(name: String, instrumentations: String)(test: akka.actor.ActorSystem => Unit): Unit = {
    val config = ConfigFactory.parseString(s"akka.instrumentations = [$instrumentations]")
    val system = akka.actor.ActorSystem(name, config.withFallback(ConfigFactory.load()))
    try test(system)
    finally {
      system.terminate()
      Await.ready(system.whenTerminated, 10.seconds)
    }
  }

  private def ask(stasher: ActorRef[Command], system: akka.actor.ActorSystem): String = {
    implicit val timeout: Timeout = 5.seconds
    // The ask needs a typed scheduler, which comes from the classic system through the adapter.
    implicit val scheduler: akka.actor.typed.Scheduler = system.toTyped.scheduler
    Await.result(stasher.ask[String](Echo("hi", _)), 5.seconds)
  }

  @Test
  def aTypedApplicationReportsItsStashAndAsk(): Unit =
    withSystem("typed", "\"cinnamon.instrument.akka.TypedRecordingInstrumentation\"") { system =>
      // The stash holds up to 10 messages, enough for the two Holds.
      val stasher = system.spawn(Behaviors.withStash(10)(holding), "stasher")
      stasher ! Hold("one")
      stasher ! Hold("two")
      // Waiting for the second Hold to be stashed ensures both are stashed before Release is sent.
      await("""actorStashed\(stasher,Hold\(two\),null\)""")
      stasher ! Release
      await("""actorStashCleared\(stasher\)""")
      // each stashed message is handled with the context of the tell that brought it
      for (text <- Seq("one", "two")) {
        assertEquals(1, events.count(_ == s"actorStashed(stasher,Hold($text),null)"), events.toString)
        // The context recorded on receipt is the one the tell produced, and the completion then
        // carries the receipt's context.
        assertEquals(1, events.count(_ == s"actorReceived(stasher,Hold($text),null,told:Hold($text))"), events.toString)
        assertEquals(1, events.count(_ == s"actorCompleted(stasher,Hold($text),null,received:Hold($text))"), events.toString)
      }
      // Expects two unstash reports, one for each of the two held messages, each with the argument
      // 1.
      assertEquals(2, events.count(_ == "actorUnstashed(stasher,1)"), events.toString)

      assertEquals("hi", ask(stasher, system))
      await("""askStarted\(stasher,Echo\(hi,Actor\[.*\]\),5 seconds\)""")
      await("""askCompleted\(stasher,Echo\(hi,Actor\[.*\]\),hi,ask:Echo\(hi,Actor\[.*\]\)\)""")
    }

  @Test
  def anAskOfTheTypedSystemIsReportedWithItsUserGuardian(): Unit = {
    val config = ConfigFactory.parseString("akka.instrumentations = [\"cinnamon.instrument.akka.TypedRecordingInstrumentation\"]")
    val system = ActorSystem(SpawnProtocol(), "spawning", config.withFallback(ConfigFactory.load()))
    try {
      implicit val timeout: Timeout = 5.seconds
      implicit val scheduler: akka.actor.typed.Scheduler = system.scheduler
      // The system's guardian is SpawnProtocol, so the ask goes to the user guardian, and its
      // reply is the spawned actor's reference.
      val spawned = Await.result(system.ask[ActorRef[Command]](SpawnProtocol.Spawn(ready, "spawned", Props.empty, _)), 5.seconds)
      assertEquals("spawned", spawned.path.name)
      // The ask is reported with "user", the guardian's name, as its target.
      await("""askStarted\(user,Spawn\(.*,spawned,.*\),5 seconds\)""")
      await("""askCompleted\(user,Spawn\(.*,spawned,.*\),Actor\[.*/user/spawned#.*\],ask:Spawn\(.*\)\)""")
    } finally {
      system.terminate()
      Await.ready(system.whenTerminated, 10.seconds)
    }
  }

  @Test
  def withNoInstrumentationTheStashAndAskWorkUnreported(): Unit =
    withSystem("quiet", "") { system =>
      val stasher = system.spawn(Behaviors.withStash(10)(holding), "quiet-stasher")
      stasher ! Hold("one")
      stasher ! Release
      assertEquals("hi", ask(stasher, system))
      // Fails if any recorded event mentions this actor.
      assertTrue(events.forall(!_.contains("quiet-stasher")), events.toString)
    }
}
