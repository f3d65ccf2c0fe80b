/*
 * Registers bytecode transformations on Akka classic remoting classes: the PDU codec and its
 * protobuf object, EndpointWriter, EndpointReader, the MessageSerializer object and
 * DefaultMessageDispatcher. The instance lambda first settles which AkkaInstrumenterData to use
 * from the akka-remote version. It then builds a map of method names with descriptors through
 * selectMethods and feeds those strings into each transformer. Steps for one class are chained
 * with andThen, and each transform call returns a builder, so all registrations form one fluent
 * chain that the lambda returns. Classes are named by JVM internal names, and methods by name plus
 * descriptor strings.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.CallChangingTransformer;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

import java.util.HashMap;
import java.util.Map;

public class RemoteEndpointInstrumenter {

    /**
     * Internal names of the codec trait and its protobuf object, each paired with the instrumented
     * class given to its ItemAddingTransformer; a trailing $ names the Scala companion-object
     * class.
     */
    private static final String AKKA_PDU_CODEC = "akka/remote/transport/AkkaPduCodec";
    private static final String INSTRUMENTED_AKKA_PDU_CODEC = "akka/remote/transport/InstrumentedAkkaPduCodec";
    private static final String AKKA_PDU_PROTOBUF_CODEC = "akka/remote/transport/AkkaPduProtobufCodec$";
    private static final String INSTRUMENTED_AKKA_PDU_PROTOBUF_CODEC = "akka/remote/transport/InstrumentedAkkaPduProtobufCodec";

    private static final String CONSTRUCT_MESSAGE = "constructMessage";
    private static final String AROUND_CONSTRUCT_MESSAGE = "aroundConstructMessage";
    /**
     * The JVM descriptor is shared by decodeMessage and its around variant: it takes ByteString,
     * RemoteActorRefProvider and Address and returns scala.Tuple2, so the two strings differ only
     * in name.
     */
    private static final String DECODE_MESSAGE_DESC = "(Lakka/util/ByteString;Lakka/remote/RemoteActorRefProvider;Lakka/actor/Address;)Lscala/Tuple2;";
    private static final String DECODE_MESSAGE = "decodeMessage" + DECODE_MESSAGE_DESC;
    private static final String AROUND_DECODE_MESSAGE = "aroundDecodeMessage" + DECODE_MESSAGE_DESC;

    private static final String ENDPOINT_WRITER = "akka/remote/EndpointWriter";
    private static final String INSTRUMENTED_ENDPOINT_WRITER = "akka/remote/InstrumentedEndpointWriter";
    /**
     * Unlike the construct methods, writeSend carries its descriptor here: it takes
     * EndpointManager$Send and returns boolean (Z).
     */
    private static final String WRITE_SEND = "writeSend(Lakka/remote/EndpointManager$Send;)Z";

    /**
     * All ten of these names are passed to the single ClassAddingTransformer chained on
     * EndpointWriter: protocol inner classes, the message protobuf class and its object, and
     * RemoteContext with its object.
     */
    private static final String PROTOCOL = "cinnamon/instrument/akka/remote/InstrumentationProtocol";
    private static final String PROTOCOL_1 = "cinnamon/instrument/akka/remote/InstrumentationProtocol$1";
    private static final String INSTRUMENTED_MESSAGE = "cinnamon/instrument/akka/remote/InstrumentationProtocol$InstrumentedMessage";
    private static final String INSTRUMENTED_MESSAGE_1 = "cinnamon/instrument/akka/remote/InstrumentationProtocol$InstrumentedMessage$1";
    private static final String INSTRUMENTED_MESSAGE_BUILDER = "cinnamon/instrument/akka/remote/InstrumentationProtocol$InstrumentedMessage$Builder";
    private static final String INSTRUMENTED_MESSAGE_OR_BUILDER = "cinnamon/instrument/akka/remote/InstrumentationProtocol$InstrumentedMessageOrBuilder";
    private static final String INSTRUMENTED_PROTOBUF_MESSAGE_CLASS = "cinnamon/instrument/akka/remote/InstrumentedMessageProtobuf";
    private static final String INSTRUMENTED_PROTOBUF_MESSAGE_OBJECT = INSTRUMENTED_PROTOBUF_MESSAGE_CLASS + "$";
    private static final String REMOTE_CONTEXT_CLASS = "akka/remote/instrument/RemoteContext";
    private static final String REMOTE_CONTEXT_OBJECT = "akka/remote/instrument/RemoteContext$";

    private static final String ENDPOINT_READER = "akka/remote/EndpointReader";
    private static final String INSTRUMENTED_ENDPOINT_READER = "akka/remote/InstrumentedEndpointReader";
    /**
     * This is the name as compiled into EndpointReader, with its akka$remote$EndpointReader$$
     * prefix, plus a descriptor taking ByteString and returning Tuple2.
     */
    private static final String TRY_DECODE_MESSAGE_AND_ACK = "akka$remote$EndpointReader$$tryDecodeMessageAndAck(Lakka/util/ByteString;)Lscala/Tuple2;";
    private static final String AROUND_TRY_DECODE_MESSAGE_AND_ACK = "aroundTryDecodeMessageAndAck(Lakka/util/ByteString;)Lscala/Tuple2;";

    private static final String MESSAGE_SERIALIZER = "akka/remote/MessageSerializer$";
    private static final String DESERIALIZE_DESC = "(Lakka/actor/ExtendedActorSystem;Lakka/remote/WireFormats$SerializedMessage;)Ljava/lang/Object;";
    /**
     * Only this method of MessageSerializer$ is wrapped, through addSerializationTransformations.
     */
    private static final String DESERIALIZE = "deserialize" + DESERIALIZE_DESC;

    private static final String DEFAULT_MESSAGE_DISPATCHER = "akka/remote/DefaultMessageDispatcher";
    private static final String INSTRUMENTED_DEFAULT_MESSAGE_DISPATCHER = "akka/remote/InstrumentedDefaultMessageDispatcher";
    /**
     * This is a bare key; selectMethods maps it to the full dispatch name with its descriptor.
     */
    private static final String DISPATCH = "dispatch";

    private static final String SERIALIZE_FOR_ARTERY_METHOD = "serializeForArtery(Lakka/serialization/Serialization;Ljava/lang/Object;Lakka/remote/artery/HeaderBuilder;Lakka/remote/artery/EnvelopeBuffer;)V";
    private static final String DESERIALIZE_FOR_ARTERY_METHOD = "deserializeForArtery(Lakka/actor/ExtendedActorSystem;JLakka/serialization/Serialization;ILjava/lang/String;Lakka/remote/artery/EnvelopeBuffer;)Ljava/lang/Object;";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        // The akka-remote version is looked up with the core version as second argument. When
        // compareTo is nonzero, the data is reselected for the remote version, keeping the Scala
        // version, so every transformer below receives data matching akka-remote. When it is zero,
        // the incoming data is kept.
        Version remoteVersion = AkkaManifestInfo.INSTANCE.getVersion("akka-remote", data.getVersion());
        if (remoteVersion.compareTo(data.getVersion()) != 0) {
            data = AkkaInstrumenterData.selectFor(remoteVersion, data.getScalaVersion());
        }
        // Values are full method strings. For example, the key aroundConstructMessage maps to
        // aroundConstructMessage(Lakka/actor/Address;...)Lakka/util/ByteString;.
        Map<String, String> methods = selectMethods(data);

        // Both codec classes get the same NameAndAccess arguments naming the around construct and
        // decode methods, each with its own instrumented class. In EndpointWriter, writeSend pairs
        // constructMessage with aroundConstructMessage on AkkaPduCodec, is wrapped from
        // InstrumentedEndpointWriter, and then the protocol classes are added. EndpointReader
        // pairs decodeMessage with aroundDecodeMessage, then wraps its decode helper under
        // aroundTryDecodeMessageAndAck. MessageSerializer$ is wrapped with itself as the named
        // class, and dispatch is wrapped from InstrumentedDefaultMessageDispatcher.
        AgentBuilder.TransformerBuilder ret = builder.transform(AKKA_PDU_CODEC, new ItemAddingTransformer(data,
                NameAndAccess.convert(),
                NameAndAccess.convert(methods.get(AROUND_CONSTRUCT_MESSAGE), AROUND_DECODE_MESSAGE),
                INSTRUMENTED_AKKA_PDU_CODEC))
                .transform(AKKA_PDU_PROTOBUF_CODEC, new ItemAddingTransformer(data,
                NameAndAccess.convert(),
                NameAndAccess.convert(methods.get(AROUND_CONSTRUCT_MESSAGE), AROUND_DECODE_MESSAGE),
                INSTRUMENTED_AKKA_PDU_PROTOBUF_CODEC))

        .transform(ENDPOINT_WRITER, new CallChangingTransformer(
                    WRITE_SEND,
                    AKKA_PDU_CODEC,
                    methods.get(CONSTRUCT_MESSAGE),
                    methods.get(AROUND_CONSTRUCT_MESSAGE)
                ).andThen(new MethodWrappingTransformer(data, INSTRUMENTED_ENDPOINT_WRITER).wrap(WRITE_SEND))
                        .andThen(new ClassAddingTransformer(data,
                                INSTRUMENTED_MESSAGE_OR_BUILDER,
                                INSTRUMENTED_MESSAGE_BUILDER,
                                INSTRUMENTED_MESSAGE_1,
                                INSTRUMENTED_MESSAGE,
                                PROTOCOL_1,
                                PROTOCOL,
                                INSTRUMENTED_PROTOBUF_MESSAGE_CLASS,
                                INSTRUMENTED_PROTOBUF_MESSAGE_OBJECT,
                                REMOTE_CONTEXT_CLASS,
                                REMOTE_CONTEXT_OBJECT ))
        )
        .transform(ENDPOINT_READER, new CallChangingTransformer(
                    TRY_DECODE_MESSAGE_AND_ACK,
                    AKKA_PDU_CODEC,
                    DECODE_MESSAGE,
                    AROUND_DECODE_MESSAGE
                )
                .andThen(new MethodWrappingTransformer(data, INSTRUMENTED_ENDPOINT_READER).wrap(TRY_DECODE_MESSAGE_AND_ACK, AROUND_TRY_DECODE_MESSAGE_AND_ACK)))

        .transform("akka/remote/MessageSerializer$", addSerializationTransformations(data, new MethodWrappingTransformer(data, MESSAGE_SERIALIZER)))
                .transform(DEFAULT_MESSAGE_DISPATCHER, new MethodWrappingTransformer(data, INSTRUMENTED_DEFAULT_MESSAGE_DISPATCHER).wrap(methods.get(DISPATCH)))

        ;

        return ret;
    };

    /**
     * Builds a new map from bare method names to name-plus-descriptor strings for the construct,
     * around-construct and dispatch methods. The two construct entries share one descriptor:
     * Address, two ActorRefs, SerializedMessage and two scala.Options in, ByteString out.
     */
    public static Map<String, String> selectMethods(AkkaInstrumenterData data) {
        final HashMap<String, String> ret = new HashMap<>();
        final String signature = "(Lakka/actor/Address;Lakka/actor/ActorRef;Lakka/remote/WireFormats$SerializedMessage;Lakka/actor/ActorRef;Lscala/Option;Lscala/Option;)Lakka/util/ByteString;";
        // dispatch takes InternalActorRef, Address, SerializedMessage and ActorRef and returns
        // void (V).
        final String dispatchSignature = "(Lakka/actor/InternalActorRef;Lakka/actor/Address;Lakka/remote/WireFormats$SerializedMessage;Lakka/actor/ActorRef;)V";

        ret.put(CONSTRUCT_MESSAGE, CONSTRUCT_MESSAGE + signature);
        ret.put(AROUND_CONSTRUCT_MESSAGE, AROUND_CONSTRUCT_MESSAGE + signature);
        ret.put(DISPATCH, DISPATCH + dispatchSignature);
        return ret;
    }

    /**
     * Adds a wrap of deserialize to the given transformer and returns the result of wrap, which
     * the instance lambda registers for MessageSerializer$.
     */
    public static MethodWrappingTransformer addSerializationTransformations(AkkaInstrumenterData data, MethodWrappingTransformer transformer) {
        return transformer.wrap(DESERIALIZE);
    }
    
}
