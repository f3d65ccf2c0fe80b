/*
 * Runs classic and typed persistent actors under a recording persistence instrumentation, and
 * compares the hook calls each actor made with an expected sequence. Each test builds its own
 * actor system from the field initialiser and terminates it afterwards. run starts an actor, waits
 * for its Recovered message when commands follow, sends the commands and waits for Terminated. The
 * actors in each test share one persistence id, so later runs replay the earlier runs' events; a
 * replayed "boom" then makes recovery fail, and an unpersistable event or a rejected write makes a
 * run end without "stop".
 */
package cinnamon.instrument.akka.persistence

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.immutable.Seq
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{ Failure, Try }
import scala.jdk.CollectionConverters._

import akka.actor.{ ActorRef, ActorSystem, Props }
import akka.actor.typed.scaladsl.adapter._
import akka.persistence.{ AtomicWrite, PersistentActor, PersistentRepr, RecoveryCompleted }
import akka.persistence.journal.AsyncWriteJournal
import akka.persistence.typed.PersistenceId
import akka.persistence.typed.scaladsl.{ Effect, EventSourcedBehavior }
import akka.testkit.TestProbe
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{ AfterEach, Test }

/**
 * Classic and typed persistent actors on Akka's in-memory journal, under the agent. The journal
 * checks that events serialize, so persisting an Unserializable fails the write.
 */
class AkkaPersistenceInstrumentationTest {
  import AkkaPersistenceInstrumentationTest._

  /**
   * rejecting-journal is a journal plugin id whose class is RejectingJournal, and rejectedWrites
   * selects it per actor. Snapshots are turned off, so recovery always replays the journal.
   */
  val system = ActorSystem("persistence", ConfigFactory.parseString(
    s"""akka.persistence.instrumentations = ["${classOf[RecordingPersistenceInstrumentation].getName}"]
       |akka.persistence.journal.plugin = "akka.persistence.journal.inmem"
       |akka.persistence.journal.inmem.test-serialization = on
       |rejecting-journal.class = "${classOf[RejectingJournal].getName}"
       |akka.persistence.snapshot-store.plugin = "akka.persistence.no-snapshot-store"
       |akka.loglevel = OFF""".stripMargin))
  /**
   * Receives both the Recovered messages and the Terminated notices that run waits for.
   */
  val probe = TestProbe()(system)

  @AfterEach def shutdown(): Unit = system.terminate()

  /**
   * The second word of each recorded call is the actor's name, and the match is a prefix match:
   * "classic" also selects classic2 and classic3, and "typed" selects typed2 and typed3.
   */
  def recorded(actor: String): List[String] = {
    val recording = AkkaPersistenceInstrumentation.get(system, classOf[RecordingPersistenceInstrumentation])
    recording.calls.asScala.filter(_.split(' ')(1).startsWith(actor)).toList
  }

  /** Starts the actor, waits for its recovery (unless there are no commands), runs the commands and waits for it to stop. */
  def run(start: => ActorRef, commands: Any*): Unit = {
    // A run with no commands is expected to end in a failed recovery, which sends no Recovered, so
    // waiting for Recovered there would time out.
    val actor = start
    if (commands.nonEmpty) probe.expectMsgType[Recovered]
    probe.watch(actor)
    commands.foreach { command => actor.tell(command, probe.ref) }
    // Other messages, such as an actor's replies, are skipped until the watched actor's Terminated
    // arrives or five seconds pass.
    probe.fishForMessage(5.seconds) { case message => message.isInstanceOf[akka.actor.Terminated] }
  }

  @Test def classicPersistentActor(): Unit = {
    // "a" is persisted alone, and the list with b and c is written by persistAll: both "called"
    // calls come before either "written" call.
    run(system.actorOf(Props(new Classic(probe.ref)), "classic"), "a", List("b", "c"), "stop")
    // This run replays a, b and c, then persists "boom" as sequence number 4, so the failed
    // Unserializable write is number 5. The failure stops the actor, so no "stop" is sent.
    run(system.actorOf(Props(new Classic(probe.ref)), "classic2"), "boom", Unserializable)
    // This run replays "boom", which receiveRecover throws on, so the recovery fails and the actor
    // stops.
    run(system.actorOf(Props(new Classic(probe.ref)), "classic3"))
    // Each event's context passes along its hooks: "called" returns called-a, which "written"
    // receives, and "written" returns written-a, which "done" receives. The classic permit hooks
    // pass along the string "permit".
    assertEquals(List(
      "permitRequested classic", "permitGranted classic permit", "recoveryStarted classic", "recoveryDone classic",
      "called classic a null", "written classic a called-a", "done classic a written-a",
      "called classic b null", "called classic c null",
      "written classic b called-b", "done classic b written-b", "written classic c called-c", "done classic c written-c",
      "permitRequested classic2", "permitGranted classic2 permit", "recoveryStarted classic2", "recoveryDone classic2",
      "called classic2 boom null", "written classic2 boom called-boom", "done classic2 boom written-boom",
      "called classic2 Unserializable null", "failed classic2 Unserializable 5 called-Unserializable",
      "permitRequested classic3", "permitGranted classic3 permit", "recoveryStarted classic3", "recoveryFailed classic3 boom"),
      recorded("classic"))
    // classic3's permit comes back to the permitter after it stops
    probe.awaitAssert(assertEquals("permitterStatus recoveryPermitter 0 0 50", recorded("recoveryPermitter").last))
    // While classic3 held its permit, the available count was 49, one below the final 50.
    val status = recorded("recoveryPermitter")
    assert(status.contains("permitterStatus recoveryPermitter 0 0 49"), status)
  }

  @Test def typedEventSourcedBehavior(): Unit = {
    // Typed actors record "initialized" first, and their permitGranted receives null instead of
    // the "permit" string.
    run(system.spawn(typed(probe.ref), "typed").toClassic, "a", List("b", "c"), "stop")
    run(system.spawn(typed(probe.ref), "typed2").toClassic, "boom", Unserializable)
    // replayFails makes the event handler throw on the replayed "boom", in the way the classic
    // receiveRecover does.
    run(system.spawn(typed(probe.ref, replayFails = true), "typed3").toClassic)
    assertEquals(List(
      "initialized typed", "permitRequested typed", "permitGranted typed null", "recoveryStarted typed", "recoveryDone typed",
      "called typed a null", "written typed a called-a", "done typed a written-a",
      "called typed b null", "called typed c null",
      "written typed b called-b", "done typed b written-b", "written typed c called-c", "done typed c written-c",
      "initialized typed2", "permitRequested typed2", "permitGranted typed2 null", "recoveryStarted typed2", "recoveryDone typed2",
      "called typed2 boom null", "written typed2 boom called-boom", "done typed2 boom written-boom",
      "called typed2 Unserializable null", "failed typed2 Unserializable 5 called-Unserializable",
      "initialized typed3", "permitRequested typed3", "permitGranted typed3 null", "recoveryStarted typed3",
      // Akka calls the hook again, without the event, for the JournalFailureException it throws then
      "recoveryFailed typed3 boom", "recoveryFailed typed3 null"),
      recorded("typed"))
  }

  /**
   * Both actors use RejectingJournal, which replays nothing and reports 0 as the highest sequence
   * number, so the first write is number 1 and is rejected. The classic actor keeps running after
   * the rejection and needs "stop"; the typed one is sent only "r", so the rejection is what ends
   * it.
   */
  @Test def rejectedWrites(): Unit = {
    run(system.actorOf(Props(new Classic(probe.ref, "rejecting-journal")), "rejecting-classic"), "r", "stop")
    run(system.spawn(typed(probe.ref).withJournalPluginId("rejecting-journal"), "rejecting-typed").toClassic, "r")
    // after the permit and recovery calls (and the typed initialization)
    assertEquals(List("called rejecting-classic r null", "rejected rejecting-classic r 1 called-r"),
      recorded("rejecting-classic").drop(4))
    // Five calls are dropped here against four for the classic actor, because the typed actor also
    // records "initialized".
    assertEquals(List("called rejecting-typed r null", "rejected rejecting-typed r 1 called-r"),
      recorded("rejecting-typed").drop(5))
  }
}

object AkkaPersistenceInstrumentationTest {
  /**
   * Sent by both actor kinds when recovery completes, and run waits for it before sending
   * commands.
   */
  final case class Recovered(events: List[Any])
  case object Unserializable

  /**
   * An empty journalPluginId uses the configured default journal; rejectedWrites passes
   * "rejecting-journal".
   */
  class Classic(probe: ActorRef, override val journalPluginId: String = "") extends PersistentActor {
    var events = List.empty[Any]
    /**
     * Every Classic instance uses this id, whatever the actor's name, which is why each run
     * replays the events of the runs before it.
     */
    override def persistenceId = "classic"
    override def receiveRecover = {
      case "boom" => throw new IllegalStateException("boom")
      case RecoveryCompleted => probe ! Recovered(events)
      case event => events ::= event
    }
    override def receiveCommand = {
      case "stop" => context.stop(self)
      // The list is written as separate events, one for each element.
      case batch: List[_] => persistAll(batch) { event => events ::= event }
      case command => persist(command) { event => events ::= event }
    }
  }

  def typed(probe: ActorRef, replayFails: Boolean = false): EventSourcedBehavior[Any, Any, List[Any]] =
    // The id does not depend on the actor name, so the three typed runs share one event stream,
    // just as the classic runs do.
    EventSourcedBehavior[Any, Any, List[Any]](PersistenceId.ofUniqueId("typed"), Nil,
      (_, command) => command match {
        case "stop" => Effect.stop()
        case batch: List[_] => Effect.persist(batch)
        case event => Effect.persist(event)
      },
      (events, event) => if (replayFails && event == "boom") throw new IllegalStateException("boom") else event :: events)
      .receiveSignal { case (events, akka.persistence.typed.RecoveryCompleted) => probe ! Recovered(events) }
}

/** A journal that holds nothing and rejects every write. */
class RejectingJournal extends AsyncWriteJournal {
  /**
   * Every write in the batch gets its own Failure, so the actor sees a rejection and not a journal
   * failure.
   */
  override def asyncWriteMessages(messages: Seq[AtomicWrite]): Future[Seq[Try[Unit]]] =
    Future.successful(messages.map(_ => Failure(new IllegalArgumentException("rejected"))))
  override def asyncDeleteMessagesTo(persistenceId: String, toSequenceNr: Long): Future[Unit] = Future.unit
  /**
   * Completes without calling recoveryCallback, so recovery finds no events.
   */
  override def asyncReplayMessages(persistenceId: String, fromSequenceNr: Long, toSequenceNr: Long, max: Long)(
      recoveryCallback: PersistentRepr => Unit): Future[Unit] = Future.unit
  override def asyncReadHighestSequenceNr(persistenceId: String, fromSequenceNr: Long): Future[Long] = Future.successful(0L)
}

class RecordingPersistenceInstrumentation extends EmptyAkkaPersistenceInstrumentation {
  val calls = new ConcurrentLinkedQueue[String]

  /**
   * String.valueOf turns a null argument into "null", as in "called classic a null".
   */
  def record(name: String, actor: ActorRef, args: Any*): Unit =
    calls.add((name +: actor.path.name +: args.map(String.valueOf)).mkString(" "))

  override def typedPersistentActorInitialized(actor: ActorRef): Unit = record("initialized", actor)
  /**
   * The returned "permit" is the context that afterRequestRecoveryPermit records for classic
   * actors.
   */
  override def beforeRequestRecoveryPermit(actor: ActorRef): AnyRef = { record("permitRequested", actor); "permit" }
  override def afterRequestRecoveryPermit(actor: ActorRef, context: AnyRef): Unit = record("permitGranted", actor, context)
  override def recoveryStarted(actor: ActorRef): Unit = record("recoveryStarted", actor)
  override def recoveryDone(actor: ActorRef): Unit = record("recoveryDone", actor)
  override def recoveryFailed(actor: ActorRef, cause: Throwable, context: AnyRef): Unit = record("recoveryFailed", actor, context)
  override def recoveryPermitterStatus(actor: ActorRef, maxPending: Int, pending: Int, available: Int): Unit =
    record("permitterStatus", actor, maxPending, pending, available)
  /**
   * The returned string is the context passed to the written, failed or rejected hook for this
   * event, so it shows up as called-a or called-r.
   */
  override def persistEventCalled(actor: ActorRef, event: AnyRef, context: AnyRef): AnyRef = {
    record("called", actor, event, context); s"called-$event"
  }
  override def persistEventWritten(actor: ActorRef, event: AnyRef, context: AnyRef): AnyRef = {
    record("written", actor, event, context); s"written-$event"
  }
  override def persistEventDone(actor: ActorRef, event: AnyRef, context: AnyRef): Unit = record("done", actor, event, context)
  /**
   * The sequence number is recorded so the expectations can check which write failed, such as 5 in
   * classic2.
   */
  override def persistFailed(actor: ActorRef, cause: Throwable, event: AnyRef, seqNr: Long, context: AnyRef): Unit =
    record("failed", actor, event, seqNr, context)
  override def persistRejected(actor: ActorRef, cause: Throwable, event: AnyRef, seqNr: Long, context: AnyRef): Unit =
    record("rejected", actor, event, seqNr, context)
}

object RecordingPersistenceInstrumentation {
  def create(system: ActorSystem): AkkaPersistenceInstrumentation = new RecordingPersistenceInstrumentation
}
