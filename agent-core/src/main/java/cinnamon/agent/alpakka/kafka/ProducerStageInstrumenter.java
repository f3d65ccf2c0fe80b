/*
 * Registers four bytecode transformations on Alpakka Kafka's producer stage classes, each
 * replacing a Kafka Producer.send(record, callback) call with a static call to
 * CinnamonProducer.send that also receives the stage logic. Nested holder classes collect JVM
 * internal names, method descriptors and instruction sequences. The multi* helpers choose the
 * class, method and stage-loading instructions from the Scala version and, in one case, the
 * Alpakka Kafka version. Only the two single-message transforms chain addClasses for
 * CinnamonProducer, its companion object and CinnamonCallback after the redirect.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.alpakka.kafka.AlpakkaKafkaInstrumenter.AlpakkaKafkaInstrumenterData;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.Helpers.FieldInsn;
import cinnamon.agent.core.util.Helpers.Insn;
import cinnamon.agent.core.util.Helpers.VarInsn;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.core.util.Helpers.addClasses;
import static cinnamon.agent.core.util.Helpers.method;
import static cinnamon.agent.core.util.Helpers.objectType;
import static cinnamon.agent.core.util.Helpers.redirectCallStatically;

/**
 * Redirects the Kafka producer send calls in Alpakka Kafka's internal producer stages to CinnamonProducer.
 * This relies on internal implementation classes of Alpakka Kafka, whose names differ between Scala versions.
 */
public class ProducerStageInstrumenter {
  /**
   * Stage logic is handed to CinnamonProducer.send as this general type, so both stage classes
   * below fit the same replacement descriptor.
   */
  static class GraphStageLogic {
    static final String name = "akka/stream/stage/GraphStageLogic";
    static final String type = objectType(name);
  }
  static class ProducerMessage {
    static final String name = "akka/kafka/ProducerMessage";
    static class Envelope {
      static final String name = ProducerMessage.name + "$Envelope";
      static final String type = objectType(name);
    }
  }
  static class ProducerRecord {
    static final String name = "org/apache/kafka/clients/producer/ProducerRecord";
    static final String type = objectType(name);
  }
  static class Callback {
    static final String name = "org/apache/kafka/clients/producer/Callback";
    static final String type = objectType(name);
  }
  static class JavaFuture {
    static final String name = "java/util/concurrent/Future";
    static final String type = objectType(name);
  }
  static class Producer {
    static final String name = "org/apache/kafka/clients/producer/Producer";
    static final String type = objectType(name);
    /**
     * Descriptor of the call being replaced, built from the concatenated argument types and the
     * return type: (ProducerRecord, Callback) returning a java.util.concurrent.Future.
     */
    static final String send = method("send", ProducerRecord.type + Callback.type, JavaFuture.type);
  }
  static class CinnamonProducer {
    static final String name = "akka/kafka/internal/CinnamonProducer";
    /**
     * Scala compiles an object's companion to the class name with a trailing '$', here
     * "akka/kafka/internal/CinnamonProducer$".
     */
    static final String companionObject = name + '$';
    /**
     * Parameters are the original call's receiver, its two arguments, then the stage logic, so the
     * replacement returns the same Future type as Producer.send.
     */
    static final String send = method("send", Producer.type + ProducerRecord.type + Callback.type + GraphStageLogic.type, JavaFuture.type);
    static class CinnamonCallback {
      static final String name = CinnamonProducer.companionObject + "CinnamonCallback";
    }
  }
  static class ScalaFuture {
    static final String name = "scala/concurrent/Future";
    static final String type = objectType(name);
  }
  static class DefaultProducerStageLogic {
    static final String name = "akka/kafka/internal/DefaultProducerStageLogic";
    static final String type = objectType(name);
    static final String produce = method("produce", ProducerMessage.Envelope.type, Helpers.VOID_TYPE);
    /**
     * Slot 0 holds the stage logic here, so a single aload 0 pushes the stage argument.
     */
    static final VarInsn[] loadThis = new VarInsn[]{ VarInsn.aload(0) };

    /**
     * Below Scala 2.12 the multi-message lambda is compiled to its own anonymous function class.
     * From 2.12 on the lambda body becomes a method of the stage class, so the stage class itself
     * is returned.
     */
    static final String multiClass(AlpakkaKafkaInstrumenterData data) {
      return data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0 ?
          "akka/kafka/internal/DefaultProducerStageLogic$$anonfun$3" :
          DefaultProducerStageLogic.name;
    }
    /**
     * Below 2.12 the lambda body is apply(ProducerRecord) returning a Scala Future. From 2.12 it
     * is a synthetic method taking the stage logic and the record, whose suffix is $2 before
     * Alpakka Kafka 2.0 and $1 from then on.
     */
    static final String multiMethod(AlpakkaKafkaInstrumenterData data) {
      return data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0 ?
          method("apply", ProducerRecord.type, ScalaFuture.type) :
          (data.getAlpakkaKafkaVersion().compareTo(AlpakkaKafkaVersions.ALPAKKA_KAFKA_20) < 0 ?
              method("$anonfun$produce$2", DefaultProducerStageLogic.type + ProducerRecord.type, ScalaFuture.type) :
              method("$anonfun$produce$1", DefaultProducerStageLogic.type + ProducerRecord.type, ScalaFuture.type)
          );
    }
    /**
     * Below 2.12, slot 0 is the anonymous function object, so the stage is read from its $outer
     * field; otherwise slot 0 already holds the stage.
     */
    static final Insn[] multiLoadStage(AlpakkaKafkaInstrumenterData data) {
      return data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0 ?
                    new Insn[]{ VarInsn.aload(0), FieldInsn.getfield(multiClass(data), "$outer", DefaultProducerStageLogic.type)} :
                    DefaultProducerStageLogic.loadThis;
    }
  }
  static class CommittingProducerSinkStageLogic {
    static final String name = "akka/kafka/internal/CommittingProducerSinkStageLogic";
    static final String type = objectType(name);
    /**
     * Replaces slashes with '$' and appends "$$", giving
     * "akka$kafka$internal$CommittingProducerSinkStageLogic$$".
     */
    static final String namePrefix = CommittingProducerSinkStageLogic.name.replace('/', '$') + "$$";
    /**
     * The produce method is matched by its prefixed name,
     * "akka$kafka$internal$CommittingProducerSinkStageLogic$$produce".
     */
    static final String produce = method(namePrefix + "produce", ProducerMessage.Envelope.type, Helpers.VOID_TYPE);
    static final VarInsn[] loadThis = new VarInsn[]{ VarInsn.aload(0) };

    static class SendMultiCallback {
      static final String name = CommittingProducerSinkStageLogic.name + "$SendMultiCallback";
      static final String type = objectType(name);
    }

    /**
     * Below 2.12 this yields the stage name +
     * "$$anonfun$akka$kafka$internal$CommittingProducerSinkStageLogic$$produce$1".
     */
    static final String multiClass(AlpakkaKafkaInstrumenterData data) {
      return data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0 ?
          CommittingProducerSinkStageLogic.name + "$$anonfun$" + namePrefix + "produce$1" :
          CommittingProducerSinkStageLogic.name;
    }
    /**
     * Unlike the default stage, this lambda returns a Java Future. The 2.12+ form also takes a
     * SendMultiCallback between the stage logic and the record.
     */
    static final String multiMethod(AlpakkaKafkaInstrumenterData data) {
      return data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0 ?
          method("apply", ProducerRecord.type, JavaFuture.type) :
          method("$anonfun$produce$1", CommittingProducerSinkStageLogic.type + SendMultiCallback.type + ProducerRecord.type, JavaFuture.type);
    }
    /**
     * Same $outer lookup as the default stage for pre-2.12 anonymous function classes.
     */
    static final Insn[] multiLoadStage(AlpakkaKafkaInstrumenterData data) {
      return data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0 ?
          new Insn[]{ VarInsn.aload(0), FieldInsn.getfield(multiClass(data), "$outer", CommittingProducerSinkStageLogic.type)} :
          CommittingProducerSinkStageLogic.loadThis;
    }
  }

  /**
   * Each redirect names the class, the method whose calls are rewritten, the call's owner and
   * descriptor, the instructions that push the stage, then the target owner and descriptor. On
   * Scala 2.12+ each multiClass equals its stage class name, so one class name appears in two
   * transform entries.
   */
  public static final TransformerAdder<AlpakkaKafkaInstrumenterData> instance =
      (TransformerBuilder builder, AlpakkaKafkaInstrumenterData data) ->
          builder
          .transform(
              DefaultProducerStageLogic.name,
              redirectCallStatically(
                  data
                , DefaultProducerStageLogic.name
                , DefaultProducerStageLogic.produce
                , Producer.name
                , Producer.send
                , DefaultProducerStageLogic.loadThis
                , CinnamonProducer.name
                , CinnamonProducer.send
              ).andThen(addClasses(data, CinnamonProducer.name, CinnamonProducer.companionObject, CinnamonProducer.CinnamonCallback.name))
          )
          .transform(
              DefaultProducerStageLogic.multiClass(data),
              redirectCallStatically(
                  data
                , DefaultProducerStageLogic.multiClass(data)
                , DefaultProducerStageLogic.multiMethod(data)
                , Producer.name
                , Producer.send
                , DefaultProducerStageLogic.multiLoadStage(data)
                , CinnamonProducer.name
                , CinnamonProducer.send
              )
          )
          .transform(
              CommittingProducerSinkStageLogic.name,
              redirectCallStatically(
                  data
                , CommittingProducerSinkStageLogic.name
                , CommittingProducerSinkStageLogic.produce
                , Producer.name
                , Producer.send
                , CommittingProducerSinkStageLogic.loadThis
                , CinnamonProducer.name
                , CinnamonProducer.send
              ).andThen(addClasses(data, CinnamonProducer.name, CinnamonProducer.companionObject, CinnamonProducer.CinnamonCallback.name))
          )
          .transform(
              CommittingProducerSinkStageLogic.multiClass(data),
              redirectCallStatically(
                  data
                , CommittingProducerSinkStageLogic.multiClass(data)
                , CommittingProducerSinkStageLogic.multiMethod(data)
                , Producer.name
                , Producer.send
                , CommittingProducerSinkStageLogic.multiLoadStage(data)
                , CinnamonProducer.name
                , CinnamonProducer.send
              )
          )
      ;
}
