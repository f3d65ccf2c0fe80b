/*
 * Registers bytecode transformers on Akka Artery remote classes so that envelopes and header
 * builders can carry a context object, and wraps the methods that create, dispatch, parse and
 * quarantine remote messages. The `instance` lambda first settles the akka-remote version and its
 * instrumenter data, then gets name-plus-descriptor strings from `selectMethods`. It then chains
 * one `transform` per target class on the builder and hands the result to `postAkka2415`, which
 * adds the RemoteInstruments hook wrappers. `addPrivateContextFieldAndMethods` supplies the field
 * and accessors that implement the `context`/`setContext` declarations added to the traits.
 * `addScalaVarFields` builds Scala-style field and accessor lists from "name:descriptor" strings.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Instruments the Artery transport so a context object travels on envelopes and header builders
 * and is applied when messages are created, serialized, dispatched and quarantined.
 */
public class RemoteArteryInstrumenter {

    /**
     * Class names use JVM internal form with slashes; a trailing `$` names the Scala companion
     * module class, which is where `create` is wrapped.
     */
    public static final String REMOTE_INSTRUMENTS = "akka/remote/artery/RemoteInstruments";
    public static final String REMOTE_INSTRUMENTS_OBJECT = "akka/remote/artery/RemoteInstruments$";
    public static final String CREATE_METHOD = "create";

    /**
     * Added as a new class by the ClassAddingTransformer chained after the wrapping of
     * RemoteInstruments$.create.
     */
    public static final String CINNAMON_ARTERY_REMOTE_INSTRUMENT = "akka/remote/artery/CinnamonArteryRemoteInstrument";

    public static final String OUTBOUND_ENVELOPE = "akka/remote/artery/OutboundEnvelope";
    public static final String INBOUND_ENVELOPE = "akka/remote/artery/InboundEnvelope";

    /**
     * JVM method descriptors (name, argument types, return type). They are declared on the
     * envelope and header builder traits and implemented in the reusable classes and
     * HeaderBuilderImpl.
     */
    public static final String CONTEXT_METHOD = "context()Ljava/lang/Object;";
    public static final String SET_CONTEXT_METHOD = "setContext(Ljava/lang/Object;)V";

    public static final String REUSABLE_OUTBOUND_ENVELOPE = "akka/remote/artery/ReusableOutboundEnvelope";
    public static final String REUSABLE_INBOUND_ENVELOPE = "akka/remote/artery/ReusableInboundEnvelope";

    /**
     * Wrapped on ReusableOutboundEnvelope.
     */
    public static final String COPY_METHOD = "copy()Lakka/remote/artery/OutboundEnvelope;";

    /**
     * Bare method name; selectMethods appends `$1` or resolves it through Association before
     * adding a descriptor.
     */
    public static final String CREATE_OUTBOUND_ENVELOPE_METHOD = "createOutboundEnvelope";
    public static final String CREATE_OUTBOUND_ENVELOPE_ARGUMENTS = "Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/remote/RemoteActorRef;";
    /**
     * Argument order used only when Akka is 2.5.19 or later and Scala is 2.12 or later; the other
     * constant holds the order for every other version.
     */
    public static final String CREATE_OUTBOUND_ENVELOPE_ARGUMENTS_2128 = "Lakka/remote/RemoteActorRef;Ljava/lang/Object;Lakka/actor/ActorRef;";
    public static final String CREATE_OUTBOUND_ENVELOPE_RETURN = "Lakka/remote/artery/OutboundEnvelope;";
    public static final String CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR = "(Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/remote/RemoteActorRef;)Lakka/remote/artery/OutboundEnvelope;";
    public static final String CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR_2128 = "(Lakka/remote/RemoteActorRef;Ljava/lang/Object;Lakka/actor/ActorRef;)Lakka/remote/artery/OutboundEnvelope;";
    /**
     * Name of the wrapper passed as the second argument to `wrap` for createOutboundEnvelope; its
     * descriptor must match the wrapped method, which is why selectMethods switches it together
     * with the target.
     */
    public static final String AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD = "aroundCreateOutboundEnvelope";

    public static final String ENCODER = "akka/remote/artery/Encoder";
    public static final String ENCODER_STREAM_STAGE = "akka/remote/artery/Encoder$$anon$1";
    public static final String ARTERY_REMOTE_CONTEXT_CLASS = "akka/remote/instrument/ArteryRemoteContext";
    public static final String ARTERY_REMOTE_CONTEXT_OBJECT = "akka/remote/instrument/ArteryRemoteContext$";
    public static final String APPLY_AND_RENDER_METHOD = "applyAndRenderRemoteMessageSentMetadata(Lscala/collection/immutable/Vector;Lakka/remote/artery/OutboundEnvelope;Lakka/remote/artery/HeaderBuilder;)V";

    public static final String DESERIALIZER = "akka/remote/artery/Deserializer";
    public static final String DESERIALIZER_STREAM_STAGE = "akka/remote/artery/Deserializer$$anon$3";
    public static final String APPLY_INCOMING_INSTRUMENTS_METHOD = "applyIncomingInstruments(Lakka/remote/artery/InboundEnvelope;)V";

    public static final String MESSAGE_DISPATCHER = "akka/remote/artery/MessageDispatcher";
    public static final String DISPATCH_METHOD = "dispatch";

    public static final String HEADER_BUILDER = "akka/remote/artery/HeaderBuilder";
    public static final String HEADER_BUILDER_IMPL = "akka/remote/artery/HeaderBuilderImpl";
    public static final String ENVELOPE_BUFFER = "akka/remote/artery/EnvelopeBuffer";

    /**
     * Companion module class of MetadataMapParsing; its raw received-metadata method is wrapped.
     */
    public static final String METADATA_MAP_PARSING = "akka/remote/artery/MetadataMapParsing$";
    public static final String APPLY_ALL_REMOTE_MESSAGE_RECEIVED_RAW_METHOD =
        "applyAllRemoteMessageReceivedRaw(Lscala/collection/immutable/Vector;Lakka/remote/artery/InboundEnvelope;Ljava/nio/ByteBuffer;)V";

    public static final String ARTERY_TRANSPORT = "akka/remote/artery/ArteryTransport";
    /**
     * Takes an Address, an Option, a String reason and a boolean (descriptor `Z`) and returns
     * void; wrapped through Helpers.wrapMethods.
     */
    public static final String QUARANTINE = "quarantine(Lakka/actor/Address;Lscala/Option;Ljava/lang/String;Z)V";

    /**
     * Receives the builder and the detected Akka data, and returns the builder with every Artery
     * transformation registered.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
        (builder, inputData) -> {

            // The manifest version for akka-remote may differ from the version passed in, for
            // example when modules are mixed.
            Version fixedVersion = AkkaManifestInfo.INSTANCE.getVersion(AkkaRemoteInstrumenter.MODULE, inputData.getVersion());

            // Reselects instrumenter data only when the versions differ, so all descriptors below
            // follow the actual remote version.
            AkkaInstrumenterData data = fixedVersion.compareTo(inputData.getVersion()) != 0 ?
                AkkaInstrumenterData.selectFor(fixedVersion, inputData.getScalaVersion()) :
                inputData;

            Version scalaVersion = data.getScalaVersion();

            // Trait and class names depend on the Scala version, because Scala encodes traits
            // differently across versions.
            Trait outboundEnvelope = new Trait(scalaVersion, OUTBOUND_ENVELOPE);
            Trait inboundEnvelope = new Trait(scalaVersion, INBOUND_ENVELOPE);
            // Association is modelled as a Scala class rather than a trait; selectMethods uses it
            // to resolve the public-to-private name of createOutboundEnvelope$1 on 2.5.6 and
            // earlier.
            cinnamon.agent.core.scala.Class association =
                new cinnamon.agent.core.scala.Class(scalaVersion, "akka/remote/artery/Association");
            Trait headerBuilder = new Trait(scalaVersion, HEADER_BUILDER);

            // Keys are the bare method-name constants; values are name plus descriptor, chosen per
            // Akka and Scala version.
            Map<String, String> methods = selectMethods(data, association);

            // Each `transform` pairs a target class name with one transformer, and `andThen`
            // stacks further transformers on the same class. The trait transformations add only
            // the method declarations with no fields. The reusable envelope classes get the field
            // and accessors, then a `clearContext()V` insertion before each return of `clear()`,
            // so a context set during one use does not remain after the envelope is cleared. The
            // outbound envelope's `copy()` is then wrapped.
            AgentBuilder.TransformerBuilder finalBuilder = builder
                .transform(REMOTE_INSTRUMENTS_OBJECT,
                    new MethodWrappingTransformer(data, REMOTE_INSTRUMENTS_OBJECT)
                        .wrap(methods.get(CREATE_METHOD))
                        .andThen(new ClassAddingTransformer(data, CINNAMON_ARTERY_REMOTE_INSTRUMENT))
                )
                .transform(outboundEnvelope.getTraitName(),
                    new ItemAddingTransformer(data, Collections.emptyList(),
                        NameAndAccess.convert(CONTEXT_METHOD, SET_CONTEXT_METHOD))
                )
                .transform(REUSABLE_OUTBOUND_ENVELOPE,
                    addPrivateContextFieldAndMethods(data, REUSABLE_OUTBOUND_ENVELOPE)
                        .andThen(new CodeInsertingTransformer(data, "clear()V",
                            new CodeInsertingTransformer.BeforeReturnInsertionPoint(), REUSABLE_OUTBOUND_ENVELOPE, "clearContext()V"))
                        .andThen(new MethodWrappingTransformer(data, REUSABLE_OUTBOUND_ENVELOPE)
                            .wrap(COPY_METHOD))
                )
                .transform(inboundEnvelope.getTraitName(),
                    new ItemAddingTransformer(data, Collections.emptyList(),
                        NameAndAccess.convert(CONTEXT_METHOD, SET_CONTEXT_METHOD))
                )
                .transform(REUSABLE_INBOUND_ENVELOPE,
                    addPrivateContextFieldAndMethods(data, REUSABLE_INBOUND_ENVELOPE)
                        .andThen(new CodeInsertingTransformer(data, "clear()V",
                            new CodeInsertingTransformer.BeforeReturnInsertionPoint(), REUSABLE_INBOUND_ENVELOPE, "clearContext()V"))
                )
                .transform(association.getClassName(),
                    new MethodWrappingTransformer(data, association.getClassName())
                        .wrap(methods.get(CREATE_OUTBOUND_ENVELOPE_METHOD),
                            methods.get(AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD)
                        )
                )
                .transform(MESSAGE_DISPATCHER,
                    new MethodWrappingTransformer(data, MESSAGE_DISPATCHER)
                        .wrap(methods.get(DISPATCH_METHOD))
                )
                .transform(headerBuilder.getTraitName(),
                    new ItemAddingTransformer(data, Collections.emptyList(),
                        NameAndAccess.convert(CONTEXT_METHOD, SET_CONTEXT_METHOD))
                )
                .transform(HEADER_BUILDER_IMPL,
                    addPrivateContextFieldAndMethods(data, HEADER_BUILDER_IMPL)
                )
                .transform(METADATA_MAP_PARSING,
                    new MethodWrappingTransformer(data, METADATA_MAP_PARSING)
                        .wrap(APPLY_ALL_REMOTE_MESSAGE_RECEIVED_RAW_METHOD)
                )
                .transform(ARTERY_TRANSPORT,
                    Helpers.wrapMethods(data, ARTERY_TRANSPORT, QUARANTINE)
                );

            // Always applied; the RemoteInstruments wrappers are added to every builder regardless
            // of version.
            return postAkka2415(finalBuilder, data, methods);
        };

    /**
     * Chooses descriptors by version. Up to 2.5.6 createOutboundEnvelope$1 is looked up as a
     * public-to-private method on Association; from 2.5.19 with Scala 2.12 or later the arguments
     * run RemoteActorRef, Object, ActorRef; otherwise Object, ActorRef, RemoteActorRef.
     */
    public static Map<String, String> selectMethods(AkkaInstrumenterData data, cinnamon.agent.core.scala.Class association) {

        // Keys are bare names such as "dispatch"; values are full "name(args)ret" strings passed
        // to `wrap`.
        Map<String, String> result = new HashMap<>();

        // Descriptor of RemoteInstruments$.create: takes an ExtendedActorSystem and a
        // LoggingAdapter and returns a Scala immutable Vector.
        String createMethodDescriptor = "(Lakka/actor/ExtendedActorSystem;Lakka/event/LoggingAdapter;)Lscala/collection/immutable/Vector;";
        String dispatchMethodDescriptor = "(Lakka/remote/artery/InboundEnvelope;)V";

        // Default wrapper descriptor; replaced in the 2.5.19+ branch so it matches the reordered
        // arguments.
        result.put(
            AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD, AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD + CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR
        );

        // A version equal to 2.5.6 takes this first branch.
        if (data.getVersion().compareTo(AkkaVersions.AKKA_256_VERSION) <= 0) {
            // Example: Akka 2.5.6 lands here; 2.5.10 with any Scala version and 2.5.19 with Scala
            // 2.11 fall to the final else; 2.5.19 with Scala 2.12 takes the middle branch.
            result.put(
                CREATE_OUTBOUND_ENVELOPE_METHOD,
                association.getPublicToPrivateMethod(
                    CREATE_OUTBOUND_ENVELOPE_METHOD + "$1",
                    CREATE_OUTBOUND_ENVELOPE_ARGUMENTS,
                    CREATE_OUTBOUND_ENVELOPE_RETURN
                )
            );
        } else if (data.getVersion().compareTo(AkkaVersions.AKKA_2519_VERSION) >= 0 && data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) >= 0) {
            // Yields
            // "createOutboundEnvelope$1(Lakka/remote/RemoteActorRef;Ljava/lang/Object;Lakka/actor/ActorRef;)Lakka/remote/artery/OutboundEnvelope;".
            result.put(
                CREATE_OUTBOUND_ENVELOPE_METHOD, CREATE_OUTBOUND_ENVELOPE_METHOD + "$1" + CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR_2128
            );
            // Overwrites the default put above, so the wrapper's argument order matches the
            // target's.
            result.put(
                AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD, AROUND_CREATE_OUTBOUND_ENVELOPE_METHOD + CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR_2128
            );
        } else {
            // Here the wrapped target and the default wrapper both use the Object, ActorRef,
            // RemoteActorRef order.
            result.put(
                CREATE_OUTBOUND_ENVELOPE_METHOD, CREATE_OUTBOUND_ENVELOPE_METHOD + "$1" + CREATE_OUTBOUND_ENVELOPE_DESCRIPTOR
            );
        }

        // The dispatch and create entries do not depend on version.
        result.put(
            DISPATCH_METHOD, DISPATCH_METHOD + dispatchMethodDescriptor
        );

        result.put(
            CREATE_METHOD, CREATE_METHOD + createMethodDescriptor
        );

        // Every branch leaves the same four keys: the wrapper, createOutboundEnvelope, dispatch
        // and create.
        return result;
    }

    /**
     * Wraps the per-instrument serialize, deserialize, sent and received hooks of
     * RemoteInstruments.
     */
    public static AgentBuilder.TransformerBuilder postAkka2415(AgentBuilder.TransformerBuilder builder, AkkaInstrumenterData data, Map<String, String> methods) {
        // Targets the RemoteInstruments class, not its `$` module. In the sent and received hooks,
        // the trailing `IJ` in each descriptor is an int and a long argument.
        return builder.transform("akka/remote/artery/RemoteInstruments",
            new MethodWrappingTransformer(data, "akka/remote/artery/RemoteInstruments")
                .wrap("serializeInstrument" + "(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/OutboundEnvelope;Ljava/nio/ByteBuffer;)V")
                .wrap("deserializeInstrument" + "(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/InboundEnvelope;Ljava/nio/ByteBuffer;)V")
                .wrap("messageSentInstrument(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/OutboundEnvelope;IJ)V")
                .wrap("messageReceivedInstrument(Lakka/remote/artery/RemoteInstrument;Lakka/remote/artery/InboundEnvelope;IJ)V")
        );
    }

    /**
     * Adds a private _context field with Scala accessors plus public context and setContext,
     * implementing the trait methods added above.
     */
    public static ItemAddingTransformer addPrivateContextFieldAndMethods(AkkaInstrumenterData data, String className) {
        // The single field is `_context`. `_context()` and `_context_$eq` follow Scala's getter
        // and setter naming, and the public `context`/`setContext` pair implements the
        // declarations added to the traits.
        return new ItemAddingTransformer(data, NameAndAccess.convert("_context"),
                                         NameAndAccess.convert(
                                             "_context()Ljava/lang/Object;", "_context_$eq(Ljava/lang/Object;)V",
                                             CONTEXT_METHOD, SET_CONTEXT_METHOD
                                         ), className);
    }

    /**
     * Each entry is "name:descriptor", for example "foo:J" gives field foo, foo()J and
     * foo_$eq(J)V. An entry without ':' throws ArrayIndexOutOfBoundsException, and any text after
     * a second ':' is dropped.
     */
    public static ItemAddingTransformer addScalaVarFields(AkkaInstrumenterData data, String className, String... fields) {
        // `names` runs parallel to `fields`, one field name per entry.
        String[] names = new String[fields.length];
        // Two accessor entries per field: getter at index i*2, setter at i*2+1.
        String[] methodNameDescriptorPairs = new String[fields.length * 2];

        for (int i = 0; i < fields.length; i++) {
            // A regex with a character class splitting on ':'. String.split drops trailing empty
            // parts, so "foo:" yields one element and `split[1]` throws. An empty `fields` array
            // gives empty arrays.
            final String[] split = fields[i].split("[:]");
            names[i] = split[0];
            // Example: "count:I" gives getter "count()I" at index 0 and setter "count_$eq(I)V" at
            // index 1.
            methodNameDescriptorPairs[i * 2] = split[0] + "()" + split[1];
            methodNameDescriptorPairs[(i * 2) + 1] = split[0] + "_$eq(" + split[1] + ")V";
        }

        // The field names and the accessor list are handed to one ItemAddingTransformer for
        // `className`.
        return new ItemAddingTransformer(data, NameAndAccess.convert(names),
                                         NameAndAccess.convert(methodNameDescriptorPairs), className);
    }
}
