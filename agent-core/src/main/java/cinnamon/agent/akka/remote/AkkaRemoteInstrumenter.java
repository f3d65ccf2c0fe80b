/*
 * Registers the Akka Remote instrumentation. Any class whose internal name starts with
 * "akka/remote/" goes to one AkkaTransformerFilter, which groups this package's seven transformer
 * adders under a display label and the module name.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaTransformerFilter;
import cinnamon.agent.core.util.TransformerFilterAdder;

import java.util.Arrays;
import java.util.Collections;

public final class AkkaRemoteInstrumenter {
    public final static String MODULE = "akka-remote";

    /**
     * The class and getContext descriptor passed to the filter are in JVM internal form, with '$'
     * marking Scala nested and object classes. The final empty list supplies no extra entries.
     */
    public final static TransformerFilterAdder instance =
        builder ->
            builder.filterStartsWith(
                "akka/remote/",
                new AkkaTransformerFilter(
                    "Akka Remote",
                    MODULE,
                    "akka/remote/EndpointManager$Send$",
                    "getContext(Lakka/remote/EndpointManager$Send;)Ljava/lang/Object;",
                    Arrays.asList(
                        RemotingInstrumenter.instance,
                        RemoteEndpointInstrumenter.instance,
                        RemoteArteryInstrumenter.instance,
                        FailureDetectorLoaderInstrumenter.instance,
                        PhiAccrualFailureDetectorInstrumenter.instance,
                        DefaultFailureDetectorRegistryInstrumenter.instance,
                        RemoteActorRefProviderInstrumenter.instance
                    ),
                    Collections.emptyList()
                )
            );
}
