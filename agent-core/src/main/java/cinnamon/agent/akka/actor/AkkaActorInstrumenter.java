/*
 * Registers Akka actor instrumentation by giving the agent builder one AkkaTransformerFilter,
 * keyed on class names that start with "akka/". The filter is built from a display name, a module
 * name, a class and method descriptor pair (ExtendedActorSystem.hasInstrumentation()Z), the list
 * of per-class instrumenters, and a list of instrument classes. Among the instrumenters,
 * AskPatternAdapter is listed ahead of AskPatternInstrumenter. That matters because the
 * instrumenter hooks PromiseActorRef methods that the adapter adds on older Akka versions.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;

/**
 * Entry point for Akka actor instrumentation, applied only to classes under the akka/ package.
 */
public final class AkkaActorInstrumenter {

    /**
     * Every name here uses the JVM internal slash form, as does the "akka/" prefix. The second
     * list holds interfaces, implementations, nested classes ($-suffixed) and exception types; a
     * nested class like ActorInstrumentation$DataRegistry is named on its own rather than covered
     * by its outer class.
     */
    public static final TransformerFilterAdder instance = (builder) ->
        builder.filterStartsWith("akka/", new AkkaTransformerFilter(
                "Akka Actor",
                "akka-actor",
                "akka/actor/ExtendedActorSystem",
                "hasInstrumentation()Z",
                Arrays.asList(
                        ActorRefInstrumenter.instance,
                        EnvelopeInstrumenter.instance,
                        ActorSystemInstrumenter.instance,
                        SystemMessageInstrumenter.instance,
                        ActorCellInstrumenter.instance,
                        FaultHandlingInstrumenter.instance,
                        StashInstrumenter.instance,
                        DispatcherInstrumenter.instance,
                        MailboxInstrumenter.instance,
                        MessageBufferInstrumenter.instance,
                        RoutedActorCellInstrumenter.instance,
                        LightArrayRevolverSchedulerInstrumenter.instance,
                        AskPatternAdapter.instance,
                        AskPatternInstrumenter.instance
                ),
                Arrays.asList("cinnamon/instrument/akka/ActorMetadata",
                        "cinnamon/instrument/akka/DispatcherMetadata",
                        "cinnamon/instrument/akka/ActorInstrumentation",
                        "cinnamon/instrument/akka/AskPatternActorInstrumentation",
                        "cinnamon/instrument/akka/ActorInstrumentation$DataRegistry",
                        "cinnamon/instrument/akka/DataRegistryImpl",
                        "cinnamon/instrument/akka/ActorInstrumentation$DisabledException",
                        "cinnamon/instrument/akka/EmptyActorInstrumentation",
                        "cinnamon/instrument/akka/NoActorInstrumentation",
                        "cinnamon/instrument/akka/UniqueAddress",
                        "cinnamon/instrument/akka/RemoteInstrumentation",
                        "cinnamon/instrument/akka/EmptyRemoteInstrumentation",
                        "cinnamon/instrument/akka/Ensemble",
                        "cinnamon/instrument/akka/Ensemble$MultiActorMetadata",
                        "cinnamon/instrument/akka/Ensemble$MultiDispatcherMetadata",
                        "cinnamon/instrument/akka/scheduler/AkkaSchedulerInstrumentation",
                        "cinnamon/instrument/akka/scheduler/AkkaSchedulerInstrumentation$DisabledException",
                        "cinnamon/instrument/akka/scheduler/EmptyAkkaSchedulerInstrumentation",
                        "cinnamon/instrument/akka/scheduler/NoAkkaSchedulerInstrumentation",
                        "cinnamon/instrument/akka/scheduler/AkkaSchedulerEnsemble"
                )
        ));
}
