/*
 * Prepares Akka actor systems for persistence instrumentation in two steps. ExtendedActorSystem
 * gets a Scala-style var named akkaPersistenceInstrumentation of type
 * AkkaPersistenceInstrumentation. The ActorSystemImpl constructor gets an inserted call to
 * initializeAkkaPersistenceInstrumentation, taken from InstrumentedActorSystemImpl.
 */
package cinnamon.agent.akka.persistence;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class ActorSystemInstrumenter {

    static final String EXTENDED_ACTOR_SYSTEM =
            "akka/actor/ExtendedActorSystem";

    /**
     * The var goes on ExtendedActorSystem, while the initializer call goes into the
     * ActorSystemImpl constructor right after the scheduler field is assigned, so the call runs
     * once scheduler holds its value.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> builder
                    .transform(EXTENDED_ACTOR_SYSTEM,
                            Helpers.addScalaVars(data, EXTENDED_ACTOR_SYSTEM,
                                    "akkaPersistenceInstrumentation",
                                    "Lcinnamon/instrument/akka/persistence/AkkaPersistenceInstrumentation;"))
                    .transform("akka/actor/ActorSystemImpl",
                            new CodeInsertingTransformer(
                                    data,
                                    getConstructorSignature(data),
                                    new CodeInsertingTransformer.AfterAssignmentInsertionPoint("scheduler"),
                                    "akka/actor/InstrumentedActorSystemImpl",
                                    "initializeAkkaPersistenceInstrumentation()V"));

    /**
     * Builds the descriptor of the six-argument ActorSystemImpl constructor. Only a constructor
     * with exactly these parameter types is matched: String, Config, ClassLoader, two Options and
     * ActorSystemSetup, with a void return.
     */
    private static String getConstructorSignature(final AkkaInstrumenterData data) {
        return "<init>(" +
                "Ljava/lang/String;" + // name
                "Lcom/typesafe/config/Config;" + // config
                "Ljava/lang/ClassLoader;" + // classLoader
                "Lscala/Option;" + // defaultExecutionContext
                "Lscala/Option;" + // guardianProps
                "Lakka/actor/setup/ActorSystemSetup;" + // setup
              ")V";
    }

}
