/*
 * Registers transformations that give the Akka HTTP request and response model classes a context
 * slot. Through the HttpMessage trait it injects the shared instrumentation classes and the
 * HttpContext classes, and adds context() and setContext as trait methods. HttpRequest and
 * HttpResponse each get a _context field, its Scala-style accessor and setter, and
 * context/setContext, and each has its copy method wrapped. HttpResponse also gets an
 * addMonitoringContext call inserted before its constructor returns, and the HttpResponse$ object
 * gains cnmWithNameIfEmpty.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter.AkkaHttpInstrumenterData;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.akka.http.AkkaHttpInstrumenter.akkaHttpInstrumentationClasses;
import static cinnamon.agent.akka.http.AkkaHttpVersions.AKKA_HTTP_1020_VERSION;
import static cinnamon.agent.core.asm.NameAndAccess.convert;
import static cinnamon.agent.core.util.Helpers.addMethod;
import static java.util.Collections.emptyList;

public class HttpMessageInstrumenter {

    // http
    private static final String HTTP_MESSAGE_TRAIT = "akka/http/scaladsl/model/HttpMessage";
    /**
     * Only these two classes receive the _context field; the trait's ItemAddingTransformer gets an
     * empty field list and so carries only methods.
     */
    private static final String HTTP_REQUEST = "akka/http/scaladsl/model/HttpRequest";
    private static final String HTTP_RESPONSE = "akka/http/scaladsl/model/HttpResponse";
    private static final String HTTP_RESPONSE_OBJECT = "akka/http/scaladsl/model/HttpResponse$";
    private static final String JM_HTTP_RESPONSE = "akka/http/javadsl/model/HttpResponse";

    /**
     * context and setContext are passed for the trait and for both classes, so the methods the
     * trait lists also appear in each class.
     */
    private static final String CONTEXT_METHOD = "context()Ljava/lang/Object;";
    private static final String SET_CONTEXT_METHOD = "setContext(Ljava/lang/Object;)V";

    /**
     * Field name added to both classes. _context_$eq follows the Scala compiler's setter naming,
     * so the three entries look like a Scala var named _context.
     */
    private static final String PRIVATE_CONTEXT_VAR = "_context";
    private static final String PRIVATE_CONTEXT_METHOD = "_context()Ljava/lang/Object;";
    private static final String PRIVATE_CONTEXT_EQ = "_context_$eq(Ljava/lang/Object;)V";

    /**
     * Copy descriptor for versions below the flag. The 10_2 variants are named copyImpl and add a
     * scala.collection.immutable.Map parameter after the headers Seq.
     */
    private static final String REQUEST_COPY_METHOD =
            "copy(Lakka/http/scaladsl/model/HttpMethod;Lakka/http/scaladsl/model/Uri;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/RequestEntity;Lakka/http/scaladsl/model/HttpProtocol;)Lakka/http/scaladsl/model/HttpRequest;";

    private static final String REQUEST_COPY_10_2_METHOD =
            "copyImpl(Lakka/http/scaladsl/model/HttpMethod;Lakka/http/scaladsl/model/Uri;Lscala/collection/immutable/Seq;Lscala/collection/immutable/Map;Lakka/http/scaladsl/model/RequestEntity;Lakka/http/scaladsl/model/HttpProtocol;)Lakka/http/scaladsl/model/HttpRequest;";


    private static final String RESPONSE_COPY_METHOD =
            "copy(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)Lakka/http/scaladsl/model/HttpResponse;";

    private static final String RESPONSE_COPY_10_2_METHOD =
            "copyImpl(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lscala/collection/immutable/Map;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)Lakka/http/scaladsl/model/HttpResponse;";

    private static final String RESPONSE_INIT_DESCRIPTOR =
            "(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)V";

    private static final String RESPONSE_INIT_10_2_DESCRIPTOR =
            "(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lscala/collection/immutable/Map;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)V";

    /**
     * In each pair, addMonitoringContext is declared with exactly the constructor's parameter
     * types. The flag picks both members of a pair together, so the inserted method always has the
     * same parameter types as the constructor it is placed in.
     */
    private static final String RESPONSE_INIT_METHOD = "<init>(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)V";
    private static final String RESPONSE_ADD_MONITORING_CONTEXT_METHOD = "addMonitoringContext(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)V";

    private static final String RESPONSE_INIT_10_2_METHOD = "<init>(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lscala/collection/immutable/Map;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)V";
    private static final String RESPONSE_ADD_MONITORING_CONTEXT_10_2_METHOD =
            "addMonitoringContext(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lscala/collection/immutable/Map;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)V";

    /**
     * Added to the HttpResponse$ object. It takes a javadsl HttpResponse and a String and returns
     * a scaladsl HttpResponse.
     */
    private static final String RESPONSE_CNM_WITH_NAME_IF_EMPTY = "cnmWithNameIfEmpty(Lakka/http/javadsl/model/HttpResponse;Ljava/lang/String;)Lakka/http/scaladsl/model/HttpResponse;";

    public static final TransformerAdder<AkkaHttpInstrumenterData> instance = (builder, data) -> {
        // True for versions meeting AKKA_HTTP_1020_VERSION. Every request and response descriptor
        // choice below depends on it, so the copy, constructor and addMonitoringContext keys
        // always come from the same API generation.
        final boolean hasHeadersInResponseMethods = data.getVersion().isAtLeast(AKKA_HTTP_1020_VERSION);
        // Class injection runs through the trait's transformation and is chained before the step
        // that adds context() and setContext.
        return builder.transform(HTTP_MESSAGE_TRAIT,
                    (new ClassAddingTransformer(data, akkaHttpInstrumentationClasses))
                    .andThen(HttpExtInstrumenter.addHttpContextClasses(data))
                    .andThen(new ItemAddingTransformer(
                            data,
                            emptyList(),
                            convert(CONTEXT_METHOD, SET_CONTEXT_METHOD),
                            HTTP_MESSAGE_TRAIT)))
                .transform(HTTP_REQUEST,
                        new ItemAddingTransformer(
                            data,
                            convert(PRIVATE_CONTEXT_VAR),
                            convert(PRIVATE_CONTEXT_METHOD, PRIVATE_CONTEXT_EQ, CONTEXT_METHOD, SET_CONTEXT_METHOD),
                            HTTP_REQUEST)
                        .andThen(new MethodWrappingTransformer(data, HTTP_REQUEST)
                            .wrap(hasHeadersInResponseMethods ? REQUEST_COPY_10_2_METHOD : REQUEST_COPY_METHOD)
                        ))
                .transform(HTTP_RESPONSE,
                        new ItemAddingTransformer(
                                data,
                                convert(PRIVATE_CONTEXT_VAR),
                                convert(PRIVATE_CONTEXT_METHOD, PRIVATE_CONTEXT_EQ, CONTEXT_METHOD, SET_CONTEXT_METHOD),
                                HTTP_RESPONSE)
                        .andThen(new MethodWrappingTransformer(data, HTTP_RESPONSE)
                            .wrap(hasHeadersInResponseMethods ? RESPONSE_COPY_10_2_METHOD: RESPONSE_COPY_METHOD))
                        .andThen(new CodeInsertingTransformer(
                                data,
                                hasHeadersInResponseMethods ? RESPONSE_INIT_10_2_METHOD : RESPONSE_INIT_METHOD,
                                new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                HTTP_RESPONSE,
                                hasHeadersInResponseMethods ? RESPONSE_ADD_MONITORING_CONTEXT_10_2_METHOD : RESPONSE_ADD_MONITORING_CONTEXT_METHOD
                            ))
                        )
                .transform(HTTP_RESPONSE_OBJECT,
                            addMethod(data, RESPONSE_CNM_WITH_NAME_IF_EMPTY));
    };
}
