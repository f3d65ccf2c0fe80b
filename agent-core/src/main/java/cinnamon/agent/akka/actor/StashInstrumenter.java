/*
 * Registers one chain of bytecode transformers on the Scala implementation class of the
 * StashSupport trait, whose name and method signatures come from the agent's Scala version. The
 * steps run in order on that one class: a hook is inserted before stash returns, prepend(Seq) is
 * replaced by instrumentedPrepend, unstash and unstashAll are wrapped with around methods, and
 * clearStash gets a hook before theStash is reassigned. Every inserted call targets a method of
 * the same implementation class.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments {@link akka.actor.StashSupport}.
 */
public class StashInstrumenter {

    /**
     * JVM descriptor for a void return, appended to method descriptors such as
     * prepend(Lscala/collection/immutable/Seq;)V.
     */
    private static final String VOID_METHOD_RESULT = "V";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        // Trait maps the trait name to version-dependent class and method names, so the signatures
        // below follow the running Scala version's trait encoding.
        Trait akkaTrait = new Trait(data.getScalaVersion(), "akka/actor/StashSupport");
        String instrumentedClass = akkaTrait.getImplementationName();
        // Each andThen adds a step to the single transformer registered for instrumentedClass. The
        // clearStash hook is placed before the call that assigns the private theStash field, so
        // callActorStashCleared runs before the stash vector is replaced.
        return builder
                .transform(
                        instrumentedClass,
                        new CodeInsertingTransformer(
                                data,
                                akkaTrait.getMethod("stash"),
                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                instrumentedClass,
                                akkaTrait.getMethod("callActorStashed")
                        )
                        .andThen(
                                new CodeInsertingTransformer(
                                        data,
                                        akkaTrait.getMethod("prepend", "Lscala/collection/immutable/Seq;", VOID_METHOD_RESULT),
                                        new CodeInsertingTransformer.MethodReplacingInsertionPoint(),
                                        instrumentedClass,
                                        akkaTrait.getMethod("instrumentedPrepend", "Lscala/collection/immutable/Seq;", VOID_METHOD_RESULT)
                                )
                        )
                        .andThen(
                                Helpers.wrapTraitMethod(
                                        data,
                                        akkaTrait,
                                        "unstash",
                                        "aroundUnstash",
                                        "",
                                        VOID_METHOD_RESULT
                                )
                        )
                        .andThen(
                                Helpers.wrapTraitMethod(
                                        data,
                                        akkaTrait,
                                        "unstashAll",
                                        "aroundUnstashAll",
                                        "Lscala/Function1;",
                                        VOID_METHOD_RESULT
                                )
                        )
                        .andThen(
                                new CodeInsertingTransformer(
                                        data,
                                        akkaTrait.getMethod("clearStash", "", "Lscala/collection/immutable/Vector;"),
                                        new CodeInsertingTransformer.BeforeCallInsertionPoint(
                                                akkaTrait.getTraitName(),
                                                akkaTrait.getReachablePrivateAssignment("theStash", "Lscala/collection/immutable/Vector;")
                                        ),
                                        instrumentedClass,
                                        akkaTrait.getMethod("callActorStashCleared")
                                )
                        )
        );
    };
}
