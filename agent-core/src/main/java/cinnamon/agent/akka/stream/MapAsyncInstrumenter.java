/*
 * Instruments Akka Stream's ordered mapAsync stage by adding a cnmDequeueContext method to
 * MapAsync$Holder. It then appends a call to that method on the Holder that buffer.dequeue()
 * returns inside the stage logic's push method. The stage logic class and the push method both
 * change with the Akka and Scala version. versionedStrings resolves them into a map, which the
 * instance transformer reads back by key.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.HashMap;
import java.util.Map;

public class MapAsyncInstrumenter {
    private final static String MAP_ASYNC = "akka/stream/impl/fusing/MapAsync";
    private final static String MAP_ASYNC_HOLDER = "akka/stream/impl/fusing/MapAsync$Holder";
    private static final String MAP_ASYNC_LOGIC = "map-async-logic";
    private static final String MAP_ASYNC_LOGIC_250_257 = "akka/stream/impl/fusing/MapAsync$$anon$23";
    private static final String MAP_ASYNC_LOGIC_258_259 = "akka/stream/impl/fusing/MapAsync$$anon$24";
    private static final String MAP_ASYNC_LOGIC_2510_2518 = "akka/stream/impl/fusing/MapAsync$$anon$25";
    private static final String MAP_ASYNC_LOGIC_2519_25X_211 = "akka/stream/impl/fusing/MapAsync$$anon$25";        // same as 2510_2518
    private static final String MAP_ASYNC_LOGIC_2519_25X_212 = "akka/stream/impl/fusing/MapAsync$$anon$30";
    /**
     * Class-name prefix passed to the Scala class helper when it resolves push method names for
     * Akka 2.5.5 and later. The full logic class name comes from the MAP_ASYNC_LOGIC_* constants
     * instead.
     */
    private static final String MAP_ASYNC_ANON = "akka/stream/impl/fusing/MapAsync$$anon";
    private static final String PUSH_NEXT = "push-next";
    private static final String PUSH_ONE = "pushOne";
    /**
     * Name plus descriptor, used as is for Akka below 2.5.5. Later versions get their name from
     * the Scala class helper.
     */
    private static final String PUSH_ONE_METHOD = "pushOne()V";
    private static final String PUSH_NEXT_IF_POSSIBLE = "pushNextIfPossible";
    private final static String BUFFER = "akka/stream/impl/Buffer";
    private final static String DEQUEUE = "dequeue()Ljava/lang/Object;";
    /**
     * A single descriptor, returning Holder, that serves both as the method added to Holder and as
     * the target of the chained call. The two must stay identical.
     */
    private final static String CNM_DEQUEUE_CONTEXT = "cnmDequeueContext()" + Helpers.objectType(MAP_ASYNC_HOLDER);
    /**
     * Empty array passed as the aload list of insertChainCall. It is shared because nothing writes
     * to it.
     */
    private final static int[] NO_ALOADS = new int[0];

    /**
     * Returns a two-entry map: the logic class under MAP_ASYNC_LOGIC and the push method under
     * PUSH_NEXT. For example, Akka 2.5.19 with Scala 2.12 gives MapAsync$$anon$30 and the
     * publicToPrivate form of pushNextIfPossible.
     */
    private static Map<String, String> versionedStrings(AkkaStreamInstrumenter.AkkaStreamInstrumenterData data) {
        Map<String, String> result = new HashMap<>();

        // class names for MapAsync logic
        String mapAsyncLogic;   // "akka/stream/impl/fusing/MapAsync$$anon$..."
        // Each branch tests only an upper bound, so the ascending order of the checks supplies
        // each lower bound. Reordering them would misclassify versions.
        if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0) {
            // Akka 2.5.0 - 2.5.7
            mapAsyncLogic = MAP_ASYNC_LOGIC_250_257;
        } else if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2510_VERSION) < 0) {
            // Akka 2.5.8 - 2.5.9
            mapAsyncLogic = MAP_ASYNC_LOGIC_258_259;
        } else if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_2519_VERSION) < 0) {
            // Akka 2.5.10 - 2.5.18
            mapAsyncLogic = MAP_ASYNC_LOGIC_2510_2518;
        } else {
            // Akka >= 2.5.19
            if (data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0) {
                // Scala < 2.12
                mapAsyncLogic = MAP_ASYNC_LOGIC_2519_25X_211;
            } else {
                // Scala >= 2.12
                mapAsyncLogic = MAP_ASYNC_LOGIC_2519_25X_212;
            }
        }
        result.put(MAP_ASYNC_LOGIC, mapAsyncLogic);

        // names for pushing
        String pushNext;
        // The push method cut at 2.5.5 falls inside the first class band. So 2.5.0–2.5.4 and
        // 2.5.5–2.5.7 share a logic class but use different push method names.
        if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_255_VERSION) < 0) {
            // Akka < 2.5.5
            pushNext = PUSH_ONE_METHOD;
        } else {
            // Akka >= 2.5.5
            cinnamon.agent.core.scala.Class mapAsyncLogicClass =
                    new cinnamon.agent.core.scala.Class(data.getScalaVersion(), MAP_ASYNC_ANON);
            if (data.getAkkaVersion().compareTo(AkkaVersions.AKKA_258_VERSION) < 0) {
                // Akka 2.5.5 - 2.5.7
                pushNext = mapAsyncLogicClass.getReachablePrivateMethod(PUSH_ONE);
            } else {
                // Akka >= 2.5.8
                pushNext = mapAsyncLogicClass.getPublicToPrivateMethod(PUSH_NEXT_IF_POSSIBLE);
            }
        }
        result.put(PUSH_NEXT, pushNext);

        return result;
    }

    /**
     * Registers the Holder transform first and chains the logic transform onto the builder it
     * returns. That way the logic's new call to cnmDequeueContext targets a method added in the
     * same pass.
     */
    public final static TransformerAdder<AkkaStreamInstrumenter.AkkaStreamInstrumenterData> instance = (builder, data) -> {

        Map<String, String> versions = versionedStrings(data);

        // add 'cnmDequeueContext' method to 'Holder'
        AgentBuilder.TransformerBuilder afterHolderTransformer = builder.transform(
                MAP_ASYNC_HOLDER,
                Helpers.addMethod(data, CNM_DEQUEUE_CONTEXT)
        );

        // in the logic's push-next method, chain a call to 'Holder.cnmDequeueContext'
        // onto the 'Holder' returned by 'buffer.dequeue()'
        return afterHolderTransformer.transform(
                versions.get(MAP_ASYNC_LOGIC),
                Helpers.insertChainCall(
                        data,
                        versions.get(MAP_ASYNC_LOGIC),
                        versions.get(PUSH_NEXT),
                        BUFFER,
                        DEQUEUE,
                        MAP_ASYNC_HOLDER,
                        NO_ALOADS,
                        MAP_ASYNC_HOLDER,
                        CNM_DEQUEUE_CONTEXT
                )
        );
    };
}
