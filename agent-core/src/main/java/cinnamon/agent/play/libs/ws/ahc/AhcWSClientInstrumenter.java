/*
 * Registers bytecode transformations for Play's AHC WS clients. The Java and Scala AhcWSClient
 * classes each get only a getInstrumentation method. The two standalone clients each get a
 * six-step chain: helper classes, client context classes, extra fields, a clientCreated
 * initialization call, a wrapped close method and a replaced execute method. The Java and Scala
 * chains differ in how the fields are added, which fields are added, and the return type in the
 * execute descriptor.
 */
package cinnamon.agent.play.libs.ws.ahc;

import cinnamon.agent.cinnamon.play.scaladsl.client.PlayRequestInstrumenter;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

import java.util.Collections;

public class AhcWSClientInstrumenter {
	//
	// Constants
	//

	// Transformed classes
	private static final String JAVA_AHC_WS_CLIENT = "play/libs/ws/ahc/AhcWSClient";
	/**
	 * Class names use the JVM internal form with slashes, which is the form passed to
	 * builder.transform and to the transformers.
	 */
	private static final String SCALA_AHC_WS_CLIENT = "play/api/libs/ws/ahc/AhcWSClient";
	private static final String JAVA_STANDALONE_CLIENT = "play/libs/ws/ahc/StandaloneAhcWSClient";
	private static final String SCALA_STANDALONE_CLIENT = "play/api/libs/ws/ahc/StandaloneAhcWSClient";

	// Methods and fields
	private static final String CNM_INSTRUMENTATION_FIELD = "cnmInstrumentation";
	/**
	 * Field descriptor of the type held by cnmInstrumentation; it also forms the return type of
	 * GET_INSTRUMENTATION_METHOD, giving
	 * getInstrumentation()Lcinnamon/instrument/play/ws/PlayWSInstrumentation;.
	 */
	private static final String CNM_INSTRUMENTATION_TYPE = "Lcinnamon/instrument/play/ws/PlayWSInstrumentation;";
	private static final String GET_INSTRUMENTATION_METHOD = "getInstrumentation()" + CNM_INSTRUMENTATION_TYPE;

	private static final String CLIENT_CONTEXT_FIELD = "clientContext";
	/**
	 * Only the Scala standalone client gets this field; the Java chain adds just the other three
	 * fields.
	 */
	private static final String ASYNC_HTTP_CLIENT_COPY_FIELD = "asyncHttpClientCopy";
	private static final String ASYNC_HTTP_CLIENT_COPY_TYPE = "Lplay/shaded/ahc/org/asynchttpclient/AsyncHttpClient;";
	/**
	 * JVM descriptors: OBJECT_TYPE is java.lang.Object and BOOLEAN_TYPE "Z" is boolean, so
	 * clientContext is declared as an Object and _closed as a boolean.
	 */
	private static final String OBJECT_TYPE = "Ljava/lang/Object;";
	private static final String CLOSED_FIELD = "_closed";
	private static final String BOOLEAN_TYPE = "Z";

	/**
	 * Parameter list shared by the initialization step and clientCreated, so CLIENT_CREATED_METHOD
	 * reads
	 * clientCreated(Lplay/shaded/ahc/org/asynchttpclient/AsyncHttpClient;Lakka/stream/Materializer;)V,
	 * a void method.
	 */
	private static final String INIT_PARAMETERS = ASYNC_HTTP_CLIENT_COPY_TYPE + "Lakka/stream/Materializer;";
	private static final String CLIENT_CREATED_METHOD = "clientCreated" + "(" + INIT_PARAMETERS + ")V";

	// Methods to instrument
	private static final String J_EXECUTE_METHOD = "execute(Lplay/shaded/ahc/org/asynchttpclient/Request;)Ljava/util/concurrent/CompletionStage;";
	/**
	 * The Java execute returns a CompletionStage and the Scala one returns a Future; the
	 * descriptors differ only in return type, so each chain must use its own.
	 */
	private static final String S_EXECUTE_METHOD = "execute(Lplay/shaded/ahc/org/asynchttpclient/Request;)Lscala/concurrent/Future;";
	private static final String CLOSE_METHOD = "close()V";

	/**
	 * Each transform call targets one class and joins its steps with andThen in the order listed.
	 */
	public static final TransformerAdder<PlayInstrumenterData> instance =
			(builder, data) -> builder
					.transform(JAVA_AHC_WS_CLIENT,
							Helpers.addMethod(data, GET_INSTRUMENTATION_METHOD))
					.transform(SCALA_AHC_WS_CLIENT,
							Helpers.addMethod(data, GET_INSTRUMENTATION_METHOD))
					.transform(JAVA_STANDALONE_CLIENT,
							classAdder(data)
									.andThen(PlayRequestInstrumenter.addClientContextClasses(data))
									.andThen(new ItemAddingTransformer(data,
											Helpers.fields(Helpers.Access.DEFAULT,
													CNM_INSTRUMENTATION_FIELD, CNM_INSTRUMENTATION_TYPE,
													CLIENT_CONTEXT_FIELD, OBJECT_TYPE,
													CLOSED_FIELD, BOOLEAN_TYPE
													),
											Collections.emptyList()))
									.andThen(Helpers.insertInitialization(data, JAVA_STANDALONE_CLIENT,
											INIT_PARAMETERS, CLIENT_CREATED_METHOD))
									.andThen(new MethodWrappingTransformer(data, JAVA_STANDALONE_CLIENT).wrap(CLOSE_METHOD))
									.andThen(Helpers.replaceMethod(data, J_EXECUTE_METHOD)))
					.transform(SCALA_STANDALONE_CLIENT,
							classAdder(data)
									.andThen(PlayRequestInstrumenter.addClientContextClasses(data))
									.andThen(Helpers.addScalaVars(data, SCALA_STANDALONE_CLIENT,
											CNM_INSTRUMENTATION_FIELD, CNM_INSTRUMENTATION_TYPE,
											CLIENT_CONTEXT_FIELD, OBJECT_TYPE,
											CLOSED_FIELD, BOOLEAN_TYPE,
											ASYNC_HTTP_CLIENT_COPY_FIELD, ASYNC_HTTP_CLIENT_COPY_TYPE))
									.andThen(Helpers.insertInitialization(data, SCALA_STANDALONE_CLIENT,
											INIT_PARAMETERS, CLIENT_CREATED_METHOD))
									.andThen(new MethodWrappingTransformer(data, SCALA_STANDALONE_CLIENT).wrap(CLOSE_METHOD))
									.andThen(Helpers.replaceMethod(data, S_EXECUTE_METHOD)));

	/**
	 * Builds a new ClassAddingTransformer over AhcWSClientInstrumenterClasses for each standalone
	 * client chain.
	 */
	private static AgentBuilder.Transformer classAdder(PlayInstrumenterData data) {
		return new ClassAddingTransformer(data, AhcWSClientInstrumenterClasses);
	}

	/**
	 * Internal names of the classes handed to ClassAddingTransformer: models, instrumentation
	 * types, the instrumented client and helper implementations, with AsyncCompletionHandlerImpl
	 * listed under both the Java and Scala package paths.
	 */
	public static String[] AhcWSClientInstrumenterClasses = new String[] {

		// Models
		"cinnamon/instrument/play/ws/Uri",
		"cinnamon/instrument/play/ws/HttpResponse",
		"cinnamon/instrument/play/ws/HttpRequest",

		// Instrumentation and related
		"cinnamon/instrument/play/ws/PlayWSInstrumentation",
		"cinnamon/instrument/play/ws/PlayWSInstrumentation$DisabledException",
		"cinnamon/instrument/play/ws/EmptyPlayWSInstrumentation",
		"cinnamon/instrument/play/ws/NoPlayWSInstrumentation",
		"cinnamon/instrument/play/ws/PlayWSEnsemble",

		// Instrumented AHC client
		"play/libs/ws/ahc/common/InstrumentedAhcWSClient",

		// Helper classes
		"play/libs/ws/ahc/impl/UriImpl",
		"play/libs/ws/ahc/impl/HttpResponseImpl",
		"play/libs/ws/ahc/impl/HttpRequestImpl",
		"play/libs/ws/ahc/impl/AsyncCompletionHandlerImpl",
		"play/api/libs/ws/ahc/impl/AsyncCompletionHandlerImpl"
	};
}
