/*
 * Registers bytecode transformations on Akka HTTP server classes, picking method and constructor
 * descriptors from the Akka HTTP version carried in AkkaHttpInstrumenterData. The instance lambda
 * transforms three classes: HttpExt gets a chain of steps, the Http$ object has prepareAttributes
 * wrapped, and Http$IncomingConnection has handleWith and handleWithAsyncHandler replaced. The
 * static helpers return the version-dependent descriptors that the chain needs.
 * HttpMessageInstrumenter also calls addHttpContextClasses, so both instrumenters inject the same
 * HttpContext classes.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter.AkkaHttpInstrumenterData;
import cinnamon.agent.core.util.CallChangingTransformer;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;
import java.util.List;

import static cinnamon.agent.akka.http.AkkaHttpVersions.AKKA_HTTP_10011_VERSION;
import static cinnamon.agent.akka.http.AkkaHttpVersions.AKKA_HTTP_10100_VERSION;
import static cinnamon.agent.akka.http.AkkaHttpVersions.AKKA_HTTP_1020_VERSION;
import static cinnamon.agent.core.util.Helpers.PREPEND_ORIGINAL;
import static cinnamon.agent.core.util.Helpers.addScalaFinalVars;
import static cinnamon.agent.core.util.Helpers.replaceMethod;
import static cinnamon.agent.core.util.Helpers.replaceMethodAndKeepOriginal;

public class HttpExtInstrumenter {

    /**
     * These are internal JVM names. The trailing $ marks the class of the Scala object Http, which
     * is a different class from HTTP_EXT.
     */
    private static final String HTTP_OBJECT = "akka/http/scaladsl/Http$";
    private static final String HTTP_EXT = "akka/http/scaladsl/HttpExt";
    /**
     * This is a name prefix, not a single class: addHttpContextClasses collects every class whose
     * name starts with it.
     */
    private static final String HTTP_CONTEXT = "akka/http/instrument/HttpContext";

    /**
     * Name and JVM descriptor of the field added to HttpExt. addScalaFinalVars receives this pair
     * together with the boolean flag field below.
     */
    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/http/AkkaHttpInstrumentation;";

    private static final String HAS_INSTRUMENTATION_FIELD = "cnmHasInstrumentation";
    /**
     * JVM type descriptor for a primitive boolean.
     */
    private static final String BOOLEAN_TYPE = "Z";

    /**
     * Each method key is the name followed by its JVM descriptor, so a key matches only the exact
     * parameter list written here.
     */
    private static final String METHOD_TCP_BIND = "tcpBind(Ljava/lang/String;ILakka/http/scaladsl/settings/ServerSettings;)Lakka/stream/scaladsl/Source;";

    private static final String METHOD_BIND_AND_HANDLE =
            "bindAndHandle(Lakka/stream/scaladsl/Flow;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";
    /**
     * It has the same parameters as bindAndHandle under the name bindAndHandleImpl. It is chosen
     * as the CallChangingTransformer target only when the version meets AKKA_HTTP_1020_VERSION.
     */
    private static final String METHOD_BIND_AND_HANDLE_10_2 =
            "bindAndHandleImpl(Lakka/stream/scaladsl/Flow;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";
    /**
     * Unlike the Flow-based bindAndHandle, this takes a scala.Function1 handler and has an extra
     * int parameter after ServerSettings.
     */
    private static final String METHOD_BIND_AND_HANDLE_ASYNC =
            "bindAndHandleAsync(Lscala/Function1;Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;ILakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lscala/concurrent/Future;";

    private static final String METHOD_PREPARE_ATTRIBUTES = "prepareAttributes(Lakka/http/scaladsl/settings/ServerSettings;Lakka/stream/scaladsl/Tcp$IncomingConnection;)Lakka/stream/Attributes;";
    private static final String HTTP_INCOMING_CONNECTION = "akka/http/scaladsl/Http$IncomingConnection";
    private static final String METHOD_HANDLE_WITH = "handleWith(Lakka/stream/scaladsl/Flow;Lakka/stream/Materializer;)Ljava/lang/Object;";
    private static final String METHOD_HANDLE_WITH_ASYNC_HANDLER = "handleWithAsyncHandler(Lscala/Function1;ILakka/stream/Materializer;)V";


    public static final TransformerAdder<AkkaHttpInstrumenterData> instance = (builder, data) -> {
        // Its only use is to decide which bind-and-handle descriptor the CallChangingTransformer
        // receives as its second argument.
        final boolean hasLogAccessParamInBind = data.getVersion().isAtLeast(AKKA_HTTP_1020_VERSION);
        // HttpExt steps run in andThen order. First come the final vars, with the version-chosen
        // constructor parameters and init method. Then tcpBind and the version's bind method are
        // wrapped, and bindAndHandle is replaced with its original kept. Next come the
        // CallChangingTransformer keyed on bindAndHandleAsync and the replacement of
        // bindAndHandleAsync, and finally the HttpContext classes are injected.
        return builder.transform(HTTP_EXT,
                    addScalaFinalVars(data, HTTP_EXT, getHttpExtInitParameters(data), getInitMethod(data),
                        INSTRUMENTATION_FIELD, INSTRUMENTATION_TYPE, HAS_INSTRUMENTATION_FIELD, BOOLEAN_TYPE).andThen(
                    (new MethodWrappingTransformer(data, HTTP_EXT))
                        .wrap(METHOD_TCP_BIND)
                        .wrap(getBindMethodDescription(data))
                        ).andThen(
                    replaceMethodAndKeepOriginal(data, METHOD_BIND_AND_HANDLE)
                        ).andThen(
                    new CallChangingTransformer(METHOD_BIND_AND_HANDLE_ASYNC,
                            hasLogAccessParamInBind ? METHOD_BIND_AND_HANDLE_10_2 : METHOD_BIND_AND_HANDLE,
                            PREPEND_ORIGINAL.transform(METHOD_BIND_AND_HANDLE))
                    ).andThen(
                    replaceMethodAndKeepOriginal(data, METHOD_BIND_AND_HANDLE_ASYNC)
                    ).andThen(
                    addHttpContextClasses(data)
                    )
                )
                .transform(HTTP_OBJECT, (new MethodWrappingTransformer(data, HTTP_OBJECT))
                        .wrap(METHOD_PREPARE_ATTRIBUTES)
                ).transform(HTTP_INCOMING_CONNECTION,
                    replaceMethodAndKeepOriginal(data, METHOD_HANDLE_WITH)
                    .andThen(
                    replaceMethod(data, METHOD_HANDLE_WITH_ASYNC_HANDLER))
                );
    };

    /**
     * The class list is read from the loader on each call, so the result covers whatever classes
     * under HTTP_CONTEXT the loader reports at that moment. GraphStageLogic is the single module
     * entry passed.
     */
    public static ClassAddingTransformer addHttpContextClasses(final ClassBytesLoader loader) {
        final List<String> clsForAkkaStreamsModule = loader.getClassesStartingWith(HTTP_CONTEXT);
        final List<String> modules = Arrays.asList("akka/stream/stage/GraphStageLogic");
        return new ClassAddingTransformer(loader, clsForAkkaStreamsModule, modules);
    }

    /**
     * Example: a version meeting AKKA_HTTP_1020_VERSION yields
     * cnmInitializeInstrumentation_10_2_0()V, and any other version yields
     * cnmInitializeInstrumentation()V. The result goes to addScalaFinalVars as the init method.
     */
    public static String getInitMethod(final AkkaHttpInstrumenterData data) {
        return data.getVersion().isAtLeast(AKKA_HTTP_1020_VERSION)
                ? "cnmInitializeInstrumentation_10_2_0()V"
                : "cnmInitializeInstrumentation()V";
    }

    /**
     * The checks run in this order, so a version that meets both constants gets the first branch's
     * bind descriptor. The middle branch uses the name bindImpl, and only the final fallback has a
     * trailing Materializer parameter.
     */
    public static String getBindMethodDescription(final AkkaHttpInstrumenterData data) {
        if (data.getVersion().isAtLeast(AKKA_HTTP_1020_VERSION))
            return "bind(Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;)Lakka/stream/scaladsl/Source;";
        if (data.getVersion().isAtLeast(AKKA_HTTP_10011_VERSION)) {
            return "bindImpl(Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;)Lakka/stream/scaladsl/Source;";
        }
        return "bind(Ljava/lang/String;ILakka/http/scaladsl/ConnectionContext;Lakka/http/scaladsl/settings/ServerSettings;Lakka/event/LoggingAdapter;Lakka/stream/Materializer;)Lakka/stream/scaladsl/Source;";
    }

    /**
     * Returns the HttpExt constructor parameter descriptors handed to addScalaFinalVars. They
     * differ only in the second parameter: ExtendedActorSystem for versions meeting
     * AKKA_HTTP_10100_VERSION, ActorSystem otherwise.
     */
    public static String getHttpExtInitParameters(final AkkaHttpInstrumenterData data) {
        if (data.getVersion().isAtLeast(AKKA_HTTP_10100_VERSION)) {
            return "Lcom/typesafe/config/Config;Lakka/actor/ExtendedActorSystem;";
        } else {
            return "Lcom/typesafe/config/Config;Lakka/actor/ActorSystem;";
        }

    }
}
