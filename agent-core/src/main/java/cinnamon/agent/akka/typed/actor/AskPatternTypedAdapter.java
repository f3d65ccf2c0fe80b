/*
 * For a range of Akka 2.6 versions, adds an adapter that replaces the scaladsl AskPattern
 * askClassic method and adds an ask method to AskPattern$PromiseRef, so the ask signature that
 * AskPatternTypedInstrumenter wraps exists. For every other version the builder is returned
 * unchanged.
 */
package cinnamon.agent.akka.typed.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public class AskPatternTypedAdapter {
    private static final Logger LOG = CoreAgent.getLog(AskPatternTypedAdapter.class.getSimpleName());
    /**
     * Inclusive upper bound of the versions that get the adapter.
     */
    private static final Version AKKA_26_OLD_SPI = new Version("2.6.5");

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        var version = data.getVersion();
        // Both checks must hold: the version must be above AkkaVersions.AKKA_26_VERSION and at
        // most 2.6.5. Versions at or below AKKA_26_VERSION are skipped as well.
        var needsAdapter = version.compareTo(AKKA_26_OLD_SPI) <= 0 && version.compareTo(AkkaVersions.AKKA_26_VERSION) > 0;

        if (!needsAdapter) {
            LOG.debug(() -> "Skipping AskPatternTyped adapter because necessary changes are already included in Akka " + version);
            return builder;
        } else {
            LOG.debug(() -> "Adding AskPatternTyped adapter required for the AskPatternTyped instrumentation for Akka " + version);
            return builder
                .transform(
                    "akka/actor/typed/scaladsl/AskPattern$",
                    Helpers.replaceMethod(data, "akka$actor$typed$scaladsl$AskPattern$$askClassic(Lakka/actor/typed/internal/InternalRecipientRef;Lakka/util/Timeout;Lscala/Function1;)Lscala/concurrent/Future;")
                ).transform(
                    "akka/actor/typed/scaladsl/AskPattern$PromiseRef",
                    Helpers.addMethod(data, "ask(Lakka/actor/typed/internal/InternalRecipientRef;Ljava/lang/Object;Lakka/util/Timeout;)Lscala/concurrent/Future;")
                );
        }
    };
}
