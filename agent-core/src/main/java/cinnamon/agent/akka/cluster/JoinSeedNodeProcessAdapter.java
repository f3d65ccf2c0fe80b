/*
 * Decides from the Akka version whether JoinSeedNodeProcess still needs adapting, and either
 * leaves the builder untouched or registers one chained transformer on that class. The chain adds
 * a default onReceiveTimeout(IndexedSeq, int) method, adds aroundReceive only for versions after
 * 2.6.1, and then wraps aroundReceive.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

/**
 * Adds a default onReceiveTimeout method to {@link akka.cluster.JoinSeedNodeProcess} for Akka versions
 * that need it, and wraps aroundReceive so it can be used as a pointcut.
 */
public class JoinSeedNodeProcessAdapter {

    private static final Logger LOG = CoreAgent.getLog(JoinSeedNodeProcessAdapter.class.getSimpleName());

    private static final String JSNP = "akka/cluster/JoinSeedNodeProcess";

    private static final String METHOD_RECEIVE = "aroundReceive(Lscala/PartialFunction;Ljava/lang/Object;)V";
    /**
     * Last 2.5 and 2.6 releases that still need the adapter; the check treats both bounds as
     * inclusive.
     */
    private static final Version AKKA_25_OLD_SPI = new Version("2.5.29");
    private static final Version AKKA_26_OLD_SPI = new Version("2.6.3");

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {

        Version version = data.getVersion();

        // skipped for versions that already contain the required changes
        boolean includesAdapter =
                !((version.compareTo(AKKA_25_OLD_SPI) > 0) &&
                  ((version.compareTo(AKKA_26_OLD_SPI) > 0) ||
                   (version.compareTo(AkkaVersions.AKKA_26_VERSION) < 0))
                 )
        ;

        if(includesAdapter) {
            LOG.debug(() ->
                "Adding JoinSeedNodeProcess adapter required for the JoinSeedNodeProcess " +
                "instrumentation for Akka " + version
            );
        } else {
            LOG.debug(() ->
                "Skipping JoinSeedNodeProcess adapter because necessary changes " +
                "are already included in Akka " + version
            );
            // Returning the builder unchanged means this adder registers nothing for
            // JoinSeedNodeProcess; JoinSeedNodeProcessInstrumenter still registers its own
            // transformer.
            return builder;
        }

        // Wrapping comes last in the chain so that it also covers the aroundReceive added just
        // before it for versions after 2.6.1.
        return builder.transform(
            JSNP,

            // add default onReceiveTimeout method
            Helpers.addMethod(data, "onReceiveTimeout(Lscala/collection/immutable/IndexedSeq;I)V").

            // add aroundReceive for versions after 2.6.1
            andThenIf(
                version.compareTo(AkkaVersions.AKKA_261_VERSION) > 0,
                Helpers.addMethod(data, METHOD_RECEIVE)
            ).

            // inject instrumentation into aroundReceive
            andThen(
                Helpers.wrapMethods(
                    data,
                    JSNP,
                    METHOD_RECEIVE
                )
            )
        );
    };


}
