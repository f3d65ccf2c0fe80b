/*
 * Declares the Akka Persistence instrumentation as a filter on classes whose internal names start
 * with akka/actor/ or akka/persistence/. The AkkaTransformerFilter bundles a display name, a
 * module name, the RecoveryPermitter class with its cnmInstrumented marker method and a
 * persistence key. It also takes four transformer adders and the instrumentation classes to add.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;

public final class AkkaPersistenceInstrumenter {

    /**
     * Internal names of the runtime instrumentation types, including the disabled exception and
     * the empty, no-op and ensemble variants. They are handed to the filter as a list.
     */
    private static String[] akkaPersistenceInstrumentationClasses =
            new String[] {
                "cinnamon/instrument/akka/persistence/AkkaPersistenceInstrumentation",
                "cinnamon/instrument/akka/persistence/AkkaPersistenceInstrumentation$DisabledException",
                "cinnamon/instrument/akka/persistence/EmptyAkkaPersistenceInstrumentation",
                "cinnamon/instrument/akka/persistence/NoAkkaPersistenceInstrumentation",
                "cinnamon/instrument/akka/persistence/AkkaPersistenceEnsemble" };

    /**
     * The akka/actor/ prefix is needed because ActorSystemInstrumenter transforms
     * ExtendedActorSystem and ActorSystemImpl, which lie outside akka/persistence/.
     */
    public static final TransformerFilterAdder instance =
            builder -> builder.filterStartsWith(
                    Arrays.asList("akka/actor/", "akka/persistence/"),
                    new AkkaTransformerFilter(
                        "Akka Persistence",
                        "akka-persistence",
                        RecoveryPermitterInstrumenter.RECOVERY_PERMITTER,
                        RecoveryPermitterInstrumenter.INSTRUMENTED_METHOD,
                        "persistence",
                        Arrays.asList(
                                ActorSystemInstrumenter.instance,
                                EventsourcedInstrumenter.instance,
                                RecoveryPermitterInstrumenter.instance,
                                PersistentReprInstrumenter.instance),
                        Arrays.asList(akkaPersistenceInstrumentationClasses)));
}
