/*
 * Tests ClusterInstrumentation.createFor. Configuring no name, or only a name whose create throws,
 * gives the single shared NoClusterInstrumentation, which is disabled. Configuring several names
 * gives a ClusterEnsemble. The ensemble leaves out the failing class and calls its members in
 * dependency order, not in listed order. Each member appends its own prefix plus the decision to
 * the static decisions list, which shows the order.
 */
package cinnamon.instrument.akka.cluster;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.typesafe.config.ConfigFactory;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * How the cluster instrumentations named in akka.cluster.instrumentations are created.
 */
class ClusterInstrumentationCreateTest {

    /**
     * Static and never cleared. The second test asserts the entire list, which holds only while
     * that test is the only one adding to it.
     */
    static final List<String> decisions = new CopyOnWriteArrayList<>();

    public static class First extends EmptyClusterInstrumentation {
        /**
         * Takes the ActorSystem, one of the arguments createFor offers.
         */
        public static ClusterInstrumentation create(ActorSystem system) {
            return new First();
        }

        @Override
        public void splitBrainResolverDecision(Address self, String decision, Set<Address> nodes, Set<Address> unreachable) {
            decisions.add("first:" + decision);
        }
    }

    /** Listed before First, on which it depends. */
    public static class Second extends First {
        public static ClusterInstrumentation create(ActorSystem system) {
            return new Second();
        }

        @Override
        public List<String> dependencies() {
            // Naming First here puts First's callback ahead of this one, even though this class is
            // listed first.
            return Collections.singletonList(First.class.getName());
        }

        @Override
        public void splitBrainResolverDecision(Address self, String decision, Set<Address> nodes, Set<Address> unreachable) {
            decisions.add("second:" + decision);
        }
    }

    /**
     * Not a ClusterInstrumentation at all; its create throws, so the failure handling in createFor
     * comes into play.
     */
    public static class Failing {
        public static ClusterInstrumentation create(ActorSystem system) {
            throw new IllegalStateException("cannot start");
        }
    }

    @Test
    void noNameOrAFailingOneGivesTheDisabledInstrumentation() {
        final ActorSystem system = ActorSystem.create("none");
        try {
            final ClusterInstrumentation none = ClusterInstrumentation.createFor(system);
            // assertSame shows that every disabled result is the same instance.
            assertSame(NoClusterInstrumentation.create(), none);
            assertFalse(none.isEnabled());
            assertSame(none, ClusterInstrumentation.createFor(Collections.singletonList(Failing.class.getName()), system));
        } finally {
            system.terminate();
        }
    }

    @Test
    void severalNamesMakeAnEnsembleThatCallsThemInDependencyOrder() {
        // Failing sits between the two working classes. It must drop out without stopping the
        // ensemble from being built.
        final List<String> names = Arrays.asList(Second.class.getName(), Failing.class.getName(), First.class.getName());
        final ActorSystem system = ActorSystem.create("several", ConfigFactory.parseMap(
            Collections.singletonMap(ClusterInstrumentation.INSTRUMENTATIONS_SETTING, names)));
        try {
            final ClusterInstrumentation ensemble = ClusterInstrumentation.createFor(system);
            assertEquals(ClusterEnsemble.class, ensemble.getClass());
            ensemble.splitBrainResolverDecision(null, "DownUnreachable", Collections.emptySet(), Collections.emptySet());
            // First comes before Second because of the dependency, and Failing contributes
            // nothing.
            assertEquals(Arrays.asList("first:DownUnreachable", "second:DownUnreachable"), decisions);
        } finally {
            system.terminate();
        }
    }
}
