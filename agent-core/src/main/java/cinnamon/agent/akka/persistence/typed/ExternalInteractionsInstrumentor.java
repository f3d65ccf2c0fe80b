/*
 * Replaces two methods of JournalInteractions: onWriteInitiated for a single PersistentRepr, and
 * onWritesInitiated for an immutable Seq of them. Both take a typed ActorContext and an Object
 * message.
 */
package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class ExternalInteractionsInstrumentor {

    /**
     * The two replacements are chained, so single and batched write initiation are both handled in
     * one transform of the class.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder.transform(
                    "akka/persistence/typed/internal/JournalInteractions",
                    Helpers.replaceMethod(data,
                            "onWriteInitiated(Lakka/actor/typed/scaladsl/ActorContext;Ljava/lang/Object;Lakka/persistence/PersistentRepr;)V")
                            .andThen(Helpers.replaceMethod(data,
                                    "onWritesInitiated(Lakka/actor/typed/scaladsl/ActorContext;Ljava/lang/Object;Lscala/collection/immutable/Seq;)V")));
}
