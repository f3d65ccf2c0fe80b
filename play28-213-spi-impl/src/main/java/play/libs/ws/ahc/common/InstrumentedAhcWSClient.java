/*
 * Gives the AHC WS clients one place to find their instrumentation and to call its hooks.
 * instrumentation reads the class names from the config of the materializer's actor system and
 * hands them to PlayWSInstrumentation.create. Each of the other methods forwards one lifecycle
 * hook only when that instrumentation is non-null and enabled; otherwise it returns
 * PlayWSInstrumentation.EMPTY_CONTEXT or does nothing. Each hook's returned context is what the
 * caller passes on: the client context to clientRequest and clientDestroyed, the request context
 * to clientResponse, and the response context to clientResponseCompleted.
 */
package play.libs.ws.ahc.common;

import akka.actor.ActorSystem;
import akka.stream.Materializer;
import cinnamon.instrument.play.ws.HttpResponse;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;
import com.typesafe.config.Config;
import play.libs.ws.ahc.impl.HttpRequestImpl;
import play.shaded.ahc.org.asynchttpclient.Request;

import java.util.Collections;
import java.util.List;

/**
 * What the instrumented Java and Scala AHC WS clients share: the instrumentation named in
 * play.ws.instrumentations of the materializer's actor system, and its hooks, skipped when it is disabled.
 */
public final class InstrumentedAhcWSClient {

    private InstrumentedAhcWSClient() {
    }

    public static PlayWSInstrumentation instrumentation(Materializer materializer) {
        ActorSystem system = materializer.system();
        Config config = system.settings().config();
        // A missing path gives an empty list instead of the exception that getStringList throws
        // for it, so create then receives no names.
        List<String> classNames = config.hasPath(PlayWSInstrumentation.CONFIG_PATH)
                ? config.getStringList(PlayWSInstrumentation.CONFIG_PATH)
                : Collections.<String>emptyList();
        return PlayWSInstrumentation.create(classNames, system);
    }

    /**
     * A null instrumentation counts as disabled, so callers may pass null and every hook falls
     * back to EMPTY_CONTEXT or a no-op.
     */
    private static boolean isEnabled(PlayWSInstrumentation instrumentation) {
        return instrumentation != null && instrumentation.isEnabled();
    }

    public static Object clientCreated(PlayWSInstrumentation instrumentation) {
        return isEnabled(instrumentation) ? instrumentation.clientCreated() : PlayWSInstrumentation.EMPTY_CONTEXT;
    }

    public static void clientDestroyed(PlayWSInstrumentation instrumentation, Object clientContext) {
        if (isEnabled(instrumentation)) instrumentation.clientDestroyed(clientContext);
    }

    /**
     * The HttpRequestImpl wrapper is built here, only when enabled, and on the thread that calls
     * clientRequest, because its constructor reads ClientContext.currentName() from that thread.
     */
    public static Object clientRequest(PlayWSInstrumentation instrumentation, Object clientContext, Request request) {
        return isEnabled(instrumentation)
                ? instrumentation.clientRequest(new HttpRequestImpl(request), clientContext)
                : PlayWSInstrumentation.EMPTY_CONTEXT;
    }

    public static Object clientResponse(PlayWSInstrumentation instrumentation, HttpResponse response, Object requestContext) {
        return isEnabled(instrumentation)
                ? instrumentation.clientResponse(response, requestContext)
                : PlayWSInstrumentation.EMPTY_CONTEXT;
    }

    public static void clientResponseCompleted(PlayWSInstrumentation instrumentation, Object responseContext) {
        if (isEnabled(instrumentation)) instrumentation.clientResponseCompleted(responseContext);
    }
}
