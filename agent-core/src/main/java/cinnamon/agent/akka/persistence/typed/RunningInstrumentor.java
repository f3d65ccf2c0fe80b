/*
 * Replaces four write-outcome callbacks of the typed persistence Running class. Failure and
 * rejection each take a Throwable and a PersistentRepr; success and done each take only a
 * PersistentRepr. Every callback takes a typed ActorContext first and returns void.
 */
package cinnamon.agent.akka.persistence.typed;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class RunningInstrumentor {

    private static final String METHOD_WRITE_FAILED      = "onWriteFailed(Lakka/actor/typed/scaladsl/ActorContext;Ljava/lang/Throwable;Lakka/persistence/PersistentRepr;)V";
    private static final String METHOD_WRITE_REJECTED    = "onWriteRejected(Lakka/actor/typed/scaladsl/ActorContext;Ljava/lang/Throwable;Lakka/persistence/PersistentRepr;)V";
    private static final String METHOD_WRITE_SUCCESS     = "onWriteSuccess(Lakka/actor/typed/scaladsl/ActorContext;Lakka/persistence/PersistentRepr;)V";
    private static final String METHOD_WRITE_DONE        = "onWriteDone(Lakka/actor/typed/scaladsl/ActorContext;Lakka/persistence/PersistentRepr;)V";

    /**
     * Unlike wrapMethods, Helpers.replaceMethod is given only a descriptor, and the class comes
     * from the transform target. The four replacements are chained with andThen inside a single
     * transform.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder.transform(
                    "akka/persistence/typed/internal/Running",
                    Helpers.replaceMethod(data, METHOD_WRITE_FAILED)
                            .andThen(Helpers.replaceMethod(data, METHOD_WRITE_REJECTED))
                            .andThen(Helpers.replaceMethod(data, METHOD_WRITE_SUCCESS))
                            .andThen(Helpers.replaceMethod(data, METHOD_WRITE_DONE)));
}
