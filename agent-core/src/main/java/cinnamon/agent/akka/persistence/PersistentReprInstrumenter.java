/*
 * Adds a Scala-style var named cnmContext, typed as Object, to Akka Persistence's PersistentImpl,
 * so each persistent representation carries a slot for an untyped context value.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class PersistentReprInstrumenter {

    private static final String PERSISTENT_IMPL =
            "akka/persistence/PersistentImpl";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder
                    .transform(PERSISTENT_IMPL,
                            Helpers.addScalaVars(data, PERSISTENT_IMPL,
                                    "cnmContext",
                                    "Ljava/lang/Object;"));
}
