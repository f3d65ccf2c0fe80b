/*
 * Builds one transformer for the trait implementation class of Eventsourced, with member names
 * resolved for the Scala version carried in the supplied data. Two methods, requestRecoveryPermit
 * and aroundReceive, are wrapped through Helpers.wrapTraitMethod. Five others get a call to a
 * companion trait method inserted before each return. Each descriptor constant serves both the
 * method being patched and its hook, so the two lookups cannot drift apart. The seven changes are
 * joined with andThen in the order written and passed to one transform call.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Instruments the Eventsourced trait implementation for recovery permits, recovery start, success
 * and failure, persists, and aroundReceive.
 */
public class EventsourcedInstrumenter {
    /**
     * These are JVM descriptor fragments. Each argument list is paired with a result type to build
     * a full method signature.
     */
    private static final String ARGUMENTS_START_RECOVERY =
            "Lakka/persistence/Recovery;";
    /**
     * This is an argument list only, a Throwable followed by a scala.Option, without parentheses
     * or a result. It is used twice: to find onRecoveryFailure and to find the recoveryFailure
     * hook inserted into it.
     */
    private static final String ARGUMENTS_ON_RECOVERY_FAILURE =
            "Ljava/lang/Throwable;Lscala/Option;";
    /**
     * V is the JVM descriptor for void. Every method resolved here with a descriptor, whether a
     * target or a hook, is looked up as returning void. Both wrapTraitMethod calls also receive
     * it.
     */
    private static final String VOID_METHOD_RESULT =
            "V";
    /**
     * An Object and a scala.Function1. The same fragment finds internalPersist and its
     * afterInternalPersist hook, so editing it changes both lookups together.
     */
    private static final String ARGUMENTS_INTERNAL_PERSIST =
            "Ljava/lang/Object;Lscala/Function1;";
    /**
     * This differs from ARGUMENTS_INTERNAL_PERSIST only in its first argument, an immutable Seq in
     * place of an Object. Swapping the two constants would search for internalPersist and
     * internalPersistAll with each other's signatures.
     */
    private static final String ARGUMENTS_INTERNAL_PERSIST_ALL =
            "Lscala/collection/immutable/Seq;Lscala/Function1;";

    /**
     * The lambda resolves names each time it is applied, using that call's data. Two data values
     * with different Scala versions can therefore yield different method names for the same trait.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> {
                // Trait resolves member names against the Scala version, because the compiled form
                // of trait implementations varies between Scala versions.
                final Trait trait = new Trait(data.getScalaVersion(),"akka/persistence/Eventsourced");
                // startRecovery is resolved as a private trait method, so its name goes through
                // getPrivateMethod rather than getMethod.
                final String startRecoveryMethod = trait.getPrivateMethod("startRecovery",
                        ARGUMENTS_START_RECOVERY, VOID_METHOD_RESULT);
                // onReplaySuccess is looked up by name alone, with no argument or result
                // descriptor.
                final String onReplaySuccessMethod = trait.getMethod("onReplaySuccess");
                // Each name resolved here becomes the target of one CodeInsertingTransformer
                // below. Its hook is resolved again with the same argument and result fragments.
                final String onRecoveryFailureMethod = trait.getMethod("onRecoveryFailure",
                        ARGUMENTS_ON_RECOVERY_FAILURE, VOID_METHOD_RESULT);
                // afterInternalPersist is looked up further down with ARGUMENTS_INTERNAL_PERSIST
                // as well, so target and hook always share one argument list.
                final String internalPersistMethod = trait.getMethod("internalPersist",
                        ARGUMENTS_INTERNAL_PERSIST, VOID_METHOD_RESULT);
                // Like the two lookups above, this relies on Trait to produce the compiled name.
                // The transformer below only receives the resulting string.
                final String internalPersistAllMethod = trait.getMethod("internalPersistAll",
                        ARGUMENTS_INTERNAL_PERSIST_ALL, VOID_METHOD_RESULT);


                // All changes go to the trait implementation class. Each inserted hook is a trait
                // method that takes the same arguments as the method it follows.
                return builder
                        .transform(trait.getImplementationName(),
                                Helpers.wrapTraitMethod(data, trait,
                                        "requestRecoveryPermit",
                                        "aroundRequestRecoveryPermit", "", VOID_METHOD_RESULT)
                                .andThen(
                                        new CodeInsertingTransformer(
                                                data,
                                                startRecoveryMethod,
                                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                                trait.getImplementationName(),
                                                trait.getMethod("afterStartRecovery", ARGUMENTS_START_RECOVERY, VOID_METHOD_RESULT)))
                                .andThen(
                                        new CodeInsertingTransformer(
                                                data,
                                                onReplaySuccessMethod,
                                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                                trait.getImplementationName(),
                                                trait.getMethod("recoverySuccess")))
                                .andThen(
                                        new CodeInsertingTransformer(
                                                data,
                                                onRecoveryFailureMethod,
                                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                                trait.getImplementationName(),
                                                trait.getMethod("recoveryFailure", ARGUMENTS_ON_RECOVERY_FAILURE, VOID_METHOD_RESULT)))
                                .andThen(
                                        new CodeInsertingTransformer(
                                                data,
                                                internalPersistMethod,
                                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                                trait.getImplementationName(),
                                                trait.getMethod("afterInternalPersist", ARGUMENTS_INTERNAL_PERSIST, VOID_METHOD_RESULT)))
                                .andThen(
                                        new CodeInsertingTransformer(
                                                data,
                                                internalPersistAllMethod,
                                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                                trait.getImplementationName(),
                                                trait.getMethod("afterInternalPersistAll", ARGUMENTS_INTERNAL_PERSIST_ALL, VOID_METHOD_RESULT)))
                                .andThen(
                                        Helpers.wrapTraitMethod(data, trait,
                                                "aroundReceive",
                                                "aroundAroundReceive",
                                                "Lscala/PartialFunction;Ljava/lang/Object;", VOID_METHOD_RESULT))
                );
            };
}
