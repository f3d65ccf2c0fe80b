/*
 * Wraps the ask(InternalRecipientRef, Object, Timeout) method of AskPattern$PromiseRef. For the
 * Akka versions that AskPatternTypedAdapter covers, this is the method the adapter adds.
 */
package cinnamon.agent.akka.typed.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class AskPatternTypedInstrumenter {
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> builder.transform(
        "akka/actor/typed/scaladsl/AskPattern$PromiseRef",
        Helpers.wrapMethod(data, "ask(Lakka/actor/typed/internal/InternalRecipientRef;Ljava/lang/Object;Lakka/util/Timeout;)Lscala/concurrent/Future;")
    );
}
