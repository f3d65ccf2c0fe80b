/*
 * Reports the detected Akka version, then registers three transforms on actor references.
 * ActorRefWithCell gains a metadata item with a Scala-style getter and setter. LocalActorRef's
 * constructor calls InstrumentedLocalActorRef.callActorCreated with the system, props and
 * dispatcher once the actorCell field is assigned. RepointableActorRef.initialize calls
 * InstrumentedRepointableActorRef.callActorCreated right after its swapCell call.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

public class ActorRefInstrumenter{

    /**
     * Each transform call returns the builder, so the three targets are registered in order on the
     * same builder.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        CoreAgent.addModuleVersionAndLog("Akka", "akka", data.getVersion());
        // metadata_$eq is the Scala setter name for a var called metadata, paired here with its
        // Object-typed getter.
        return builder.transform(
                "akka/actor/ActorRefWithCell",
                new ItemAddingTransformer(
                        data,
                        NameAndAccess.convert("metadata"),
                        NameAndAccess.convert("metadata()Ljava/lang/Object;", "metadata_$eq(Ljava/lang/Object;)V")
                )
        ).transform(
                "akka/actor/LocalActorRef",
                new CodeInsertingTransformer(
                        data,
                        "<init>(Lakka/actor/ActorSystemImpl;Lakka/actor/Props;Lakka/dispatch/MessageDispatcher;Lakka/dispatch/MailboxType;Lakka/actor/InternalActorRef;Lakka/actor/ActorPath;)V",
                        new CodeInsertingTransformer.AfterAssignmentInsertionPoint("actorCell"),
                        "akka/actor/InstrumentedLocalActorRef",
                        "callActorCreated(Lakka/actor/ActorSystemImpl;Lakka/actor/Props;Lakka/dispatch/MessageDispatcher;)V"
                )
        )
        .transform(
                "akka/actor/RepointableActorRef",
                new CodeInsertingTransformer(
                        data,
                        "initialize(Z)Lakka/actor/RepointableActorRef;",
                        new CodeInsertingTransformer.AfterCallInsertionPoint("swapCell(Lakka/actor/Cell;)Lakka/actor/Cell;"),
                        "akka/actor/InstrumentedRepointableActorRef",
                        "callActorCreated()V"
                )
        );
    };
}
