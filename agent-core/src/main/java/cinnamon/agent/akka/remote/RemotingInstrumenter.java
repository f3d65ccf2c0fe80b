/*
 * Registers transformations for classic Akka remoting's send path. Remoting gets code inserted at
 * send and a wrapped quarantine, while EndpointManager$Send and its companion object are replaced,
 * with InstrumentedSend added alongside the object. As in the endpoint instrumenter, the data is
 * reselected when the akka-remote version differs from the core one. Two helper maps supply the
 * method strings.
 */
package cinnamon.agent.akka.remote;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassReplacingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RemotingInstrumenter {

    private static final String REMOTING = "akka/remote/Remoting";
    private static final String INSTRUMENTED_REMOTING = "akka/remote/InstrumentedRemoting";
    private static final String SEND = "send";

    private static final String SEND_CLASS = "akka/remote/EndpointManager$Send";
    private static final String SEND_OBJECT = "akka/remote/EndpointManager$Send$";
    private static final String INSTRUMENTED_SEND = "akka/remote/EndpointManager$Send$InstrumentedSend";

    private static final String QUARANTINE = "quarantine";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        final Version remoteVersion = AkkaManifestInfo.INSTANCE.getVersion("akka-remote", data.getVersion());
        // A nonzero comparison means akka-remote differs from the core version, so data is rebuilt
        // for the remote version with the same Scala version; otherwise the incoming data stays.
        if (remoteVersion.compareTo(data.getVersion()) != 0) {
            data = AkkaInstrumenterData.selectFor(remoteVersion, data.getScalaVersion());
        }
        // Each map has one entry from the bare name to name plus descriptor, for example send maps
        // to send(Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/remote/RemoteActorRef;)V.
        final Map<String, String> sendMethods = sendMethods(data);
        final Map<String, String> quarantineMethods = quarantineMethods(data);

        // The send string is passed twice, as the target in Remoting and as the method taken from
        // InstrumentedRemoting, with a MethodReplacingInsertionPoint. The quarantine wrap is
        // chained after it on the same class. The ClassAddingTransformer gets InstrumentedSend in
        // its first list and SEND_CLASS in its second.
        return builder
                .transform(REMOTING, new CodeInsertingTransformer(data, sendMethods.get(SEND),
                        new CodeInsertingTransformer.MethodReplacingInsertionPoint(), INSTRUMENTED_REMOTING, sendMethods.get(SEND))
                        .andThen(new MethodWrappingTransformer(data, INSTRUMENTED_REMOTING).wrap(quarantineMethods.get(QUARANTINE))))
                .transform(SEND_CLASS, new ClassReplacingTransformer(data, SEND_CLASS))
                .transform(SEND_OBJECT, new ClassReplacingTransformer(data, SEND_OBJECT)
                        .andThen(new ClassAddingTransformer(data, Arrays.asList(INSTRUMENTED_SEND), Arrays.asList(SEND_CLASS))));
    };

    public static Map<String, String> sendMethods(AkkaInstrumenterData data) {
        final HashMap<String, String> ret = new HashMap<>();
        final String signature = "(Ljava/lang/Object;Lakka/actor/ActorRef;Lakka/remote/RemoteActorRef;)V";

        ret.put(SEND, SEND + signature);
        return ret;
    }

    public static Map<String, String> quarantineMethods(AkkaInstrumenterData data) {
        final HashMap<String, String> ret = new HashMap<>();
        // quarantine takes an Address, a scala.Option and a String and returns void.
        final String signature = "(Lakka/actor/Address;Lscala/Option;Ljava/lang/String;)V";

        ret.put(QUARANTINE, QUARANTINE + signature);
        return ret;
    }
}
