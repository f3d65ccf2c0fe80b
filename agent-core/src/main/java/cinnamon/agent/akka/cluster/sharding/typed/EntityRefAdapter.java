/*
 * Adds an ask adaptation to typed sharding entity references, and does so only for Akka versions
 * in a narrow 2.6 range. Outside that range the builder comes back unchanged. Inside it, an ask
 * method is added to EntityPromiseRef and EntityRefImpl's ask is replaced. The filter lists this
 * adapter before EntityRefInstrumenter, which wraps that same ask method.
 */
package cinnamon.agent.akka.cluster.sharding.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

public class EntityRefAdapter {
    private static final Logger LOG = CoreAgent.getLog(EntityRefAdapter.class.getSimpleName());
    private static final Version AKKA_26_OLD_SPI = new Version("2.6.5");

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        Version version = data.getVersion();
        // The lower bound is strict and the upper bound inclusive. Version 2.6.5 compares equal to
        // AKKA_26_OLD_SPI and is adapted, 2.6.6 is skipped, and AKKA_26_VERSION itself is skipped.
        boolean isAkkaOldSpi26 = version.compareTo(AKKA_26_OLD_SPI) <= 0 && version.compareTo(AkkaVersions.AKKA_26_VERSION) > 0;
        if (!isAkkaOldSpi26) {
            LOG.debug(() -> "Skipping EntityRef adapter because necessary changes are already included in Akka " + version);
            return builder;
        } else {
            LOG.debug(() -> "Adding EntityRef adapter required for the AskPatternTyped instrumentation for Akka " + version);
            return builder.transform(EntityRefInstrumenter.ENTITY_PROMISE_REF,
                                     Helpers.addMethod(data, EntityRefInstrumenter.ENTITY_PROMISE_REF_ASK))
                          .transform(EntityRefInstrumenter.ENTITY_REF_IMPL,
                                     Helpers.replaceMethod(data, EntityRefInstrumenter.ENTITY_REF_IMPL_ASK));
        }
    };
}
