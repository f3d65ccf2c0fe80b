/*
 * Registers a transformation of Play's Akka HTTP server class that wraps its executeHandler method
 * through a MethodWrappingTransformer built from the supplied Play instrumenter data.
 */
package cinnamon.agent.play.core.server;

import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

public final class AkkaHttpServerInstrumenter {
	public static String AKKA_HTTP_SERVER = "play/core/server/AkkaHttpServer";
	/**
	 * JVM method descriptor: the method name plus its parameter and return types, which selects
	 * this one overload of executeHandler.
	 */
	public static String EXECUTE_HANDLER_METHOD = "executeHandler(Lscala/util/Try;Lakka/http/scaladsl/model/HttpRequest;Lplay/api/mvc/RequestHeader;Lscala/util/Either;Lplay/api/mvc/Handler;)Lscala/concurrent/Future;";

	public static final TransformerAdder<PlayInstrumenterData> instance =
		(builder, data) -> builder
			.transform(AKKA_HTTP_SERVER,
				new MethodWrappingTransformer(data, AKKA_HTTP_SERVER)
					.wrap(EXECUTE_HANDLER_METHOD));
}
