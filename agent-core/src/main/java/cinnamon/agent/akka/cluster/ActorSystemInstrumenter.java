/*
 * Prepares actor systems for cluster instrumentation in one builder chain. Cluster gets a boolean
 * cnmInstrumented accessor and mutator, and ExtendedActorSystem gets a clusterInstrumentation var
 * of type ClusterInstrumentation. The ActorSystemImpl constructor gets a call to
 * initializeClusterInstrumentation, taken from InstrumentedActorSystemImpl, inserted after its
 * scheduler assignment.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class ActorSystemInstrumenter {
    static final String EXTENDED_ACTOR_SYSTEM = "akka/actor/ExtendedActorSystem";
    public static final String CLUSTER = "akka/cluster/Cluster";
    private static final String INSTRUMENTED_FIELD_NAME = "cnmInstrumented";
    private static final String INSTRUMENTED_FIELD_TYPE = "Z";
    /**
     * Evaluates to "cnmInstrumented()Z", the descriptor of the zero-argument boolean getter; the
     * same string appears as a literal in the cluster filters.
     */
    public static final String INSTRUMENTED_METHOD = INSTRUMENTED_FIELD_NAME + "()" + INSTRUMENTED_FIELD_TYPE;

      /**
       * Builds the descriptor of the six-argument ActorSystemImpl constructor: the String name, a
       * Config, a ClassLoader, two scala Options and an ActorSystemSetup, returning void. The
       * insertion targets only the constructor with exactly this descriptor.
       */
      private static String getConstructorSignature(AkkaInstrumenterData data)
      {
              return  "<init>" +
                      "(" +
          /* name */          "Ljava/lang/String;" +
          /* config */        "Lcom/typesafe/config/Config;" +
                              "Ljava/lang/ClassLoader;" +
                              "Lscala/Option;" +
                              "Lscala/Option;" +
          /* setup */         "Lakka/actor/setup/ActorSystemSetup;" +
                    ")" +
                    "V";
      }

    /**
     * The anchor on the scheduler assignment makes initializeClusterInstrumentation run partway
     * through construction, once scheduler has been set, rather than at constructor entry.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        return builder.
            transform(
                CLUSTER,
                Helpers.addScalaAccessorsAndMutators(
                        data,
                        CLUSTER,
                        INSTRUMENTED_FIELD_NAME,
                        INSTRUMENTED_FIELD_TYPE
                )
            ).
            transform(
                EXTENDED_ACTOR_SYSTEM,
                Helpers.addScalaVars(
                        data,
                        EXTENDED_ACTOR_SYSTEM,
                        "clusterInstrumentation",
                        "Lcinnamon/instrument/akka/cluster/ClusterInstrumentation;"
                )
            ).
            transform(
                "akka/actor/ActorSystemImpl",
                    new CodeInsertingTransformer
                    (
                        data,
                        getConstructorSignature(data),
                        new CodeInsertingTransformer.AfterAssignmentInsertionPoint(
                                "scheduler"    // <- anchor
                        ),
                        "akka/actor/InstrumentedActorSystemImpl",
                        "initializeClusterInstrumentation()V"
                    )
            );
    };
}
