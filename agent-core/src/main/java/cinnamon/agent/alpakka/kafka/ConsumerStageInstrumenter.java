/*
 * Routes pushes of Kafka consumer records through an added cnmPush method. This is done for
 * BaseSingleSourceLogic and for the sub-source stage logic class. In each, a cnmPush method is
 * added, and calls to push(Outlet, Object) inside the class's pump method are redirected to it.
 * The local variable in slot 2 is loaded as an extra ConsumerRecord argument. The sub-source class
 * and pump names depend on the Alpakka Kafka and Scala versions.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.Helpers.VarInsn;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.core.util.Helpers.addMethod;
import static cinnamon.agent.core.util.Helpers.method;
import static cinnamon.agent.core.util.Helpers.redirectCall;

public class ConsumerStageInstrumenter {
    public static final TransformerAdder<AlpakkaKafkaInstrumenterData> instance = (builder, data) -> builder
        .transform(
            BaseSingleSourceLogic.name,
            addMethod(data, BaseSingleSourceLogic.cnmPush)
            .andThen(redirectCall(
                data,
                BaseSingleSourceLogic.name,
                BaseSingleSourceLogic.pump,
                BaseSingleSourceLogic.name,
                BaseSingleSourceLogic.push,
                BaseSingleSourceLogic.loadRecord,
                BaseSingleSourceLogic.cnmPush)
            )
        ).transform(
            SubSourceStageLogic.className(data),
            addMethod(data, SubSourceStageLogic.name, SubSourceStageLogic.cnmPush)
            .andThen(redirectCall(
                data,
                SubSourceStageLogic.className(data),
                SubSourceStageLogic.pump(data),
                SubSourceStageLogic.className(data),
                SubSourceStageLogic.push,
                SubSourceStageLogic.loadRecord,
                SubSourceStageLogic.cnmPush
            ))
        );

    /**
     * Internal names and their descriptors, used to build the push and cnmPush signatures.
     */
    static class Outlet {
        static final String name = "akka/stream/Outlet";
        static final String type = Helpers.objectType(name);
    }

    static class ConsumerRecord {
        static final String name = "org/apache/kafka/clients/consumer/ConsumerRecord";
        static final String type = Helpers.objectType(name);
    }

    static class BaseSingleSourceLogic {
        static final String name = "akka/kafka/internal/BaseSingleSourceLogic";
        /**
         * Scala-mangled prefix: the name with slashes turned into dollars, plus $$. For example,
         * pump becomes akka$kafka$internal$BaseSingleSourceLogic$$pump.
         */
        static final String namePrefix = name.replace('/', '$') + "$$";
        static final String pump = method(namePrefix + "pump", "", Helpers.VOID_TYPE);
        static final String push = method("push", Outlet.type + Helpers.OBJECT_TYPE, Helpers.VOID_TYPE);
        /**
         * The arguments of push followed by a ConsumerRecord, so cnmPush takes what push takes
         * plus the record.
         */
        static final String cnmPushArgs = Outlet.type + Helpers.OBJECT_TYPE + ConsumerRecord.type;
        static final String cnmPush = method("cnmPush", cnmPushArgs, Helpers.VOID_TYPE);
        // extra argument for cnmPush: the local variable in slot 2
        static final VarInsn[] loadRecord = { VarInsn.aload(2) };
    }

    static class SubSourceStageLogic {
        static final String stageName = "akka/kafka/internal/SubSourceStage";
        static final String stageNamePrefix = stageName.replace('/', '$');
        static final String name = "akka/kafka/internal/SubSourceStageLogic";
        /**
         * Below Alpakka Kafka 2.0, the logic is a Scala anonymous class of SubSourceStage:
         * $$anon$1 for Scala below SCALA_2_12 and $$anon$3 otherwise. From 2.0 on it is
         * SubSourceStageLogic. For example, Alpakka Kafka 1.1 on Scala at or above SCALA_2_12
         * gives akka/kafka/internal/SubSourceStage$$anon$3.
         */
        static final String className(AlpakkaKafkaInstrumenterData data) {
            if (data.getAlpakkaKafkaVersion().compareTo(AlpakkaKafkaVersions.ALPAKKA_KAFKA_20) < 0) {
                if (data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0) {
                    return stageName + "$$anon$1";
                } else {
                    return stageName + "$$anon$3";
                }
            }

            return name;
        };
        /**
         * Below 2.0 this gives akka$kafka$internal$SubSourceStage$$anon$$pump, and from 2.0 on
         * akka$kafka$internal$SubSourceStageLogic$$pump. Both take no arguments and return void.
         */
        static final String pump(AlpakkaKafkaInstrumenterData data) {
            if (data.getAlpakkaKafkaVersion().compareTo(AlpakkaKafkaVersions.ALPAKKA_KAFKA_20) < 0) {
                return method(stageNamePrefix + "$$anon$$pump", "", Helpers.VOID_TYPE);
            } else {
                return method(stageNamePrefix + "Logic$$pump", "", Helpers.VOID_TYPE);
            }
        };
        static final String push = method("push", Outlet.type + Helpers.OBJECT_TYPE, Helpers.VOID_TYPE);
        static final String cnmPushArgs = Outlet.type + Helpers.OBJECT_TYPE + ConsumerRecord.type;
        static final String cnmPush = method("cnmPush", cnmPushArgs, Helpers.VOID_TYPE);
        // extra argument for cnmPush: the local variable in slot 2
        static final VarInsn[] loadRecord = { VarInsn.aload(2) };
    }
}
