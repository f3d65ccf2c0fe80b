/*
 * Tests AkkaPersistenceInstrumentation.createFor. An empty name list, or a class that cannot be
 * found, gives the shared disabled NoAkkaPersistenceInstrumentation. A single name gives that
 * class's own instance. The configured list holds First, an unknown name and Second, and yields an
 * AkkaPersistenceEnsemble. That ensemble calls Second before First, because First depends on
 * Second. Its context is an array with one element per member, in call order, and each member
 * later gets its own element back. Finished callbacks run in reverse order.
 */
package cinnamon.instrument.akka.persistence;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import com.typesafe.config.ConfigFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AkkaPersistenceInstrumentation.createFor from the configured names, and the ensemble's order and
 * contexts.
 */
class AkkaPersistenceInstrumentationCreateTest {

    /**
     * Cleared before each sequence is checked, so the assertions see only that sequence.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /** Called after Second, which it names as a dependency. */
    public static class First extends EmptyAkkaPersistenceInstrumentation {
        public static AkkaPersistenceInstrumentation create(ActorSystem system) {
            // First's create takes the ActorSystem and Second's takes nothing, so both forms are
            // tried.
            return new First();
        }

        @Override
        public List<String> dependencies() {
            return Collections.singletonList(Second.class.getName());
        }

        @Override
        public Object persistEventCalled(ActorRef actor, Object event, Object context) {
            calls.add("First.called");
            return "first:" + event;
        }

        @Override
        public void persistEventDone(ActorRef actor, Object event, Object context) {
            calls.add("First.done(" + context + ")");
        }
    }

    public static class Second extends EmptyAkkaPersistenceInstrumentation {
        public static AkkaPersistenceInstrumentation create() {
            return new Second();
        }

        @Override
        public Object persistEventCalled(ActorRef actor, Object event, Object context) {
            calls.add("Second.called");
            return "second:" + event;
        }

        @Override
        public void persistEventDone(ActorRef actor, Object event, Object context) {
            calls.add("Second.done(" + context + ")");
        }
    }

    /**
     * Built once in start and shared by both tests; its config holds the three names the ensemble
     * test relies on.
     */
    static ActorSystem system;

    @BeforeAll
    static void start() {
        // The unknown name between the two classes checks that a failed member is skipped.
        system = ActorSystem.create("spi", ConfigFactory.parseString(
            "akka.persistence.instrumentations = [\"" + First.class.getName() + "\", \"no.such.Instrumentation\", \""
                + Second.class.getName() + "\"]"));
    }

    @AfterAll
    static void stop() {
        system.terminate();
    }

    @Test
    void noNameOrAFailingNameGivesTheDisabledInstrumentation() {
        final AkkaPersistenceInstrumentation none = AkkaPersistenceInstrumentation.createFor(Collections.emptyList(), system);
        assertSame(NoAkkaPersistenceInstrumentation.create(), none);
        assertSame(none, AkkaPersistenceInstrumentation.createFor(Collections.singletonList("no.such.Instrumentation"), system));
        // A single name is not wrapped in an ensemble.
        assertTrue(AkkaPersistenceInstrumentation.createFor(Collections.singletonList(First.class.getName()), system) instanceof First);
    }

    @Test
    void severalNamesMakeAnEnsembleInDependencyOrderWithEachMembersContext() {
        final AkkaPersistenceInstrumentation ensemble = AkkaPersistenceInstrumentation.createFor(system);
        assertTrue(ensemble instanceof AkkaPersistenceEnsemble);

        calls.clear();
        // Trace: Second returns "second:e", then First returns "first:e", and the ensemble packs
        // them into an Object[] in that order.
        final Object called = ensemble.persistEventCalled(null, "e", AkkaPersistenceInstrumentation.EMPTY_CONTEXT);
        assertArrayEquals(new Object[]{"second:e", "first:e"}, (Object[]) called);
        // the members' persistEventWritten hand on the contexts they were given
        ensemble.persistEventDone(null, "e", ensemble.persistEventWritten(null, "e", called));
        // persistEventDone runs First then Second, the reverse of persistEventCalled. Each member
        // receives its own element: First gets "first:e" and Second gets "second:e".
        assertEquals(Arrays.asList("Second.called", "First.called", "First.done(first:e)", "Second.done(second:e)"), calls);

        calls.clear();
        // Passing EMPTY_CONTEXT, which is null, instead of an array still calls every member in
        // done order, and each one gets null.
        ensemble.persistEventDone(null, "e", AkkaPersistenceInstrumentation.EMPTY_CONTEXT);
        assertEquals(Arrays.asList("First.done(null)", "Second.done(null)"), calls);
    }
}
