/*
 * Threads Cinnamon context through Akka Stream's phased materialization. In materialize, the
 * IslandTracking constructor call is redirected to an added constructor that also receives the
 * Graph. IslandTracking gains a cnmMaterializeContext var, a hook after allNestedIslandsReady, and
 * CinnamonPhase.apply in place of Phase.apply, with itself passed along; the CinnamonPhase class
 * is added during the same transform. GraphStageIsland gains an IslandTracking field and a cnmInit
 * method, and five of its methods are replaced with the originals kept.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class PhasedFusingActorMaterializerInstrumenter {
    private static final String PHASED_FUSING_ACTOR_MATERIALIZER = "akka/stream/impl/PhasedFusingActorMaterializer";
    private static final String MATERIALIZE = "materialize(Lakka/stream/Graph;Lakka/stream/Attributes;Lakka/stream/impl/Phase;Lscala/collection/immutable/Map;)Ljava/lang/Object;";

    private static final String ISLAND_TRACKING = "akka/stream/impl/IslandTracking";
    private static final String CNM_MATERIALIZE_CONTEXT = "cnmMaterializeContext";
    /**
     * The six parameter types of the existing IslandTracking constructor, in order. The added
     * constructor appends Graph after them, giving seven parameters with Graph last.
     */
    private static final String ISLAND_TRACKING_INIT_TYPES =
            Helpers.objectTypes(
                    "scala/collection/immutable/Map",
                    "akka/stream/ActorMaterializerSettings",
                    "akka/stream/Attributes",
                    "akka/stream/impl/Phase",
                    "akka/stream/impl/PhasedFusingActorMaterializer",
                    "java/lang/String"
            );
    private static final String ISLAND_TRACKING_INIT = Helpers.initMethod(ISLAND_TRACKING_INIT_TYPES);
    private static final String ISLAND_TRACKING_CNM_INIT = Helpers.initMethod(ISLAND_TRACKING_INIT_TYPES + Helpers.objectType("akka/stream/Graph"));

    private static final String ALL_NESTED_ISLANDS_READY = Helpers.method("allNestedIslandsReady", "", Helpers.VOID_TYPE);
    private static final String ENTER_ISLAND = Helpers.method("enterIsland", Helpers.objectTypes("akka/stream/impl/IslandTag", "akka/stream/Attributes"), Helpers.VOID_TYPE);

    private static final String PHASE = "akka/stream/impl/Phase";
    private static final String PHASE_ISLAND = "akka/stream/impl/PhaseIsland";
    private static final String PHASE_APPLY_ARGS = Helpers.objectTypes("akka/stream/ActorMaterializerSettings", "akka/stream/Attributes", PHASED_FUSING_ACTOR_MATERIALIZER, "java/lang/String");
    /**
     * Descriptor of the instance call being replaced: the four PHASE_APPLY_ARGS in, PhaseIsland
     * out.
     */
    private static final String PHASE_APPLY = Helpers.method("apply", PHASE_APPLY_ARGS, Helpers.objectType(PHASE_ISLAND));
    private static final String CINNAMON_PHASE = "akka/stream/impl/CinnamonPhase";
    /**
     * The static replacement takes Phase first, then the four original arguments, then
     * IslandTracking, and returns the same PhaseIsland. Phase takes the place of the call's
     * receiver, which is already on the stack, and the appended aload(0) pushes the IslandTracking
     * this as the final argument.
     */
    private static final String CINNAMON_PHASE_APPLY = Helpers.method("apply", Helpers.objectType(PHASE) + PHASE_APPLY_ARGS + Helpers.objectType("akka/stream/impl/IslandTracking"), Helpers.objectType(PHASE_ISLAND));

    private static final String GRAPH_STAGE_ISLAND = "akka/stream/impl/GraphStageIsland";
    private static final String CNM_ISLAND_TRACKING = "cnmIslandTracking";
    /**
     * cnmInit(IslandTracking)V, added to GraphStageIsland alongside the cnmIslandTracking field.
     */
    private static final String GRAPH_STAGE_ISLAND_CNM_INIT = Helpers.method("cnmInit", Helpers.objectType(ISLAND_TRACKING), Helpers.VOID_TYPE);

    /**
     * Descriptors of the five GraphStageIsland methods whose bodies are replaced while the
     * originals are kept. InPort and OutPort distinguish the two assignPort overloads.
     */
    private static final String MATERIALIZE_ATOMIC = "materializeAtomic(Lakka/stream/impl/StreamLayout$AtomicModule;Lakka/stream/Attributes;)Lscala/Tuple2;";
    private static final String ASSIGN_PORT_IN = "assignPort(Lakka/stream/InPort;ILakka/stream/stage/GraphStageLogic;)V";
    private static final String ASSIGN_PORT_OUT = "assignPort(Lakka/stream/OutPort;ILakka/stream/stage/GraphStageLogic;)V";
    private static final String CREATE_PUBLISHER = "createPublisher(Lakka/stream/OutPort;Lakka/stream/stage/GraphStageLogic;)Lorg/reactivestreams/Publisher;";
    private static final String TAKE_PUBLISHER = "takePublisher(ILorg/reactivestreams/Publisher;)V";

    /**
     * Chains three class transforms on one builder: PhasedFusingActorMaterializer, then
     * IslandTracking, then GraphStageIsland. Within a class, later steps are composed with andThen
     * onto earlier ones.
     */
    public static final TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) ->
            builder
                    // ----- Materializer.materialize ---------------------------------------------

                    // in 'materialize', construct 'IslandTracking' through the added constructor
                    // that also receives the graph (local 1)
                    .transform(PHASED_FUSING_ACTOR_MATERIALIZER, Helpers.redirectCall(data, PHASED_FUSING_ACTOR_MATERIALIZER, MATERIALIZE, ISLAND_TRACKING, ISLAND_TRACKING_INIT, new Helpers.VarInsn[]{Helpers.VarInsn.aload(1)}, ISLAND_TRACKING_CNM_INIT))

                    // ----- IslandTracking -------------------------------------------------------

                    .transform(ISLAND_TRACKING,
                            Helpers.addScalaVarFieldsAndMethods(data, ISLAND_TRACKING, true, Helpers.Access.PRIVATE_FINAL, CNM_MATERIALIZE_CONTEXT, Helpers.OBJECT_TYPE)

                                    // add the constructor that also takes the 'Graph'
                                    .andThen(Helpers.addMethod(data, ISLAND_TRACKING_CNM_INIT))

                                    // instrument the end of 'allNestedIslandsReady'
                                    .andThen(Helpers.afterMethod(data, ISLAND_TRACKING, ALL_NESTED_ISLANDS_READY))

                                    // in the constructor, replace 'Phase.apply' with 'CinnamonPhase.apply', passing 'this' along
                                    .andThen(Helpers.redirectCallStatically(data, ISLAND_TRACKING, ISLAND_TRACKING_INIT, PHASE, PHASE_APPLY, new Helpers.VarInsn[]{Helpers.VarInsn.aload(0)}, CINNAMON_PHASE, CINNAMON_PHASE_APPLY))

                                    // in 'enterIsland', replace 'Phase.apply' with 'CinnamonPhase.apply', passing 'this' along
                                    .andThen(Helpers.redirectCallStatically(data, ISLAND_TRACKING, ENTER_ISLAND, PHASE, PHASE_APPLY, new Helpers.VarInsn[]{Helpers.VarInsn.aload(0)}, CINNAMON_PHASE, CINNAMON_PHASE_APPLY))

                                    // add 'CinnamonPhase' class
                                    .andThen(Helpers.addClass(data, CINNAMON_PHASE))
                    )

                    // ----- GraphStageIsland -----------------------------------------------------

                    // add a private final 'cnmIslandTracking' field and its 'cnmInit' method,
                    // then replace the atomic materialization and port wiring methods, keeping the originals
                    .transform(GRAPH_STAGE_ISLAND, Helpers.addFields(data, GRAPH_STAGE_ISLAND, Helpers.Access.PRIVATE_FINAL, CNM_ISLAND_TRACKING, Helpers.objectType(ISLAND_TRACKING))
                            .andThen(Helpers.addMethod(data, GRAPH_STAGE_ISLAND_CNM_INIT))
                            .andThen(Helpers.replaceMethodAndKeepOriginal(data, MATERIALIZE_ATOMIC, ASSIGN_PORT_IN, ASSIGN_PORT_OUT, CREATE_PUBLISHER, TAKE_PUBLISHER))
                    );
}
