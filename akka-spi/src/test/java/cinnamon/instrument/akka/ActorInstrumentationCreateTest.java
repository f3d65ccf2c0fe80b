/*
 * Checks ActorInstrumentation.create against names built here. No names give the shared disabled
 * instance, one name gives that class, an unknown name gives the disabled instance, and several
 * names give an Ensemble. First depends on Second, and both record into the shared calls list and
 * return contexts tagged with their own name. That lets the last test check call order, each
 * member's context and the reverse order of completion.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;

import com.typesafe.config.Config;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ActorInstrumentation.create from the configured names, and the Ensemble's order and contexts.
 */
class ActorInstrumentationCreateTest {

    /**
     * Static and shared by both members; it is cleared before each checked sequence so earlier
     * calls do not leak in.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /** Called after Second, which it names as a dependency. */
    public static class First extends EmptyActorInstrumentation {
        /**
         * Takes a Config while Second.create takes nothing, so the cases cover both create
         * signatures.
         */
        public static ActorInstrumentation create(Config config) {
            return new First();
        }

        @Override
        public List<String> dependencies() {
            return Collections.singletonList(Second.class.getName());
        }

        @Override
        public Object actorTold(ActorRef recipient, Object message, ActorRef sender) {
            calls.add("First.told");
            return "first:" + message;
        }

        @Override
        public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
            calls.add("First.completed(" + context + ")");
        }
    }

    public static class Second extends EmptyActorInstrumentation {
        public static ActorInstrumentation create() {
            return new Second();
        }

        @Override
        public Object actorTold(ActorRef recipient, Object message, ActorRef sender) {
            calls.add("Second.told");
            return "second:" + message;
        }

        @Override
        public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
            calls.add("Second.completed(" + context + ")");
        }
    }

    static ActorSystem system;

    @BeforeAll
    static void start() {
        system = ActorSystem.create("spi");
    }

    @AfterAll
    static void stop() {
        system.terminate();
    }

    private static ActorInstrumentation create(String... names) {
        // Example: names a and b give akka.instrumentations = ["a","b"]; the names also go
        // directly to create as a list.
        final Config config = ConfigFactory.parseString("akka.instrumentations = [\"" + String.join("\",\"", names) + "\"]");
        return ActorInstrumentation.create(Arrays.asList(names), ((ExtendedActorSystem) system).dynamicAccess(), "spi",
            config, system.eventStream());
    }

    @Test
    void noNamesGiveTheDisabledInstrumentation() {
        final ActorInstrumentation instrumentation = create();
        assertSame(NoActorInstrumentation.create(), instrumentation);
        assertFalse(instrumentation.isEnabled());
    }

    @Test
    void oneNameIsCreatedWithTheArgumentsItsCreateTakes() {
        assertTrue(create(First.class.getName()) instanceof First);
    }

    @Test
    void aNameThatFailsGivesTheDisabledInstrumentation() {
        // The failed lookup falls back to the same shared instance, not to a new disabled one.
        assertSame(NoActorInstrumentation.create(), create("no.such.Instrumentation"));
    }

    @Test
    void severalNamesMakeAnEnsembleInDependencyOrderWithEachMembersContext() {
        // The unknown name in the middle is dropped, and Second moves ahead of First.
        final ActorInstrumentation ensemble = create(First.class.getName(), "no.such.Instrumentation", Second.class.getName());
        assertTrue(ensemble instanceof Ensemble);

        calls.clear();
        final Object context = ensemble.actorTold(null, "m", null);
        // There is one context per member at its sorted position: Second's at index 0 and First's
        // at index 1.
        assertArrayEquals(new Object[]{"second:m", "first:m"}, (Object[]) context);
        ensemble.actorCompleted(null, "m", null, context);
        // Told runs in dependency order and completed runs in reverse, each member getting the
        // context it returned.
        assertEquals(Arrays.asList("Second.told", "First.told", "First.completed(first:m)", "Second.completed(second:m)"), calls);

        // no member has a context: the ensemble's is empty, and each member gets an empty one
        assertNull(ensemble.systemMessageSent(null, null));
        calls.clear();
        // The empty context expands to one empty context per member, each printed as null, in
        // reverse order: First, then Second.
        ensemble.actorCompleted(null, "m", null, ActorInstrumentation.EMPTY_CONTEXT);
        assertEquals(Arrays.asList("First.completed(null)", "Second.completed(null)"), calls);
    }
}
