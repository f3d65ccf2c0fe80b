/*
 * Keeps per-client instrumentation state and routes the client's lifecycle and each request
 * through InstrumentedAhcWSClient. clientCreated must run first: it picks the instrumentation from
 * the materializer and stores the client context that close and execute later pass back. Each
 * execute creates a request context and gives it, with a fresh result future, to the completion
 * handler.
 */
package play.libs.ws.ahc;

import akka.stream.Materializer;
import cinnamon.agent.api.OriginalMethod;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;
import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.ahc.common.InstrumentedAhcWSClient;
import play.libs.ws.ahc.impl.AsyncCompletionHandlerImpl;
import play.shaded.ahc.org.asynchttpclient.AsyncHttpClient;
import play.shaded.ahc.org.asynchttpclient.Request;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Template of Play's Java StandaloneAhcWSClient. The agent adds the three fields (no accessors, so this
 * template is Java), runs clientCreated at the end of the constructor, wraps close with aroundClose and
 * replaces the body of execute.
 */
public class StandaloneAhcWSClient {

    private AsyncHttpClient asyncHttpClient;

    PlayWSInstrumentation cnmInstrumentation;
    Object clientContext;
    /**
     * Guards clientDestroyed so that a second close reports nothing more.
     */
    boolean _closed;

    void clientCreated(AsyncHttpClient asyncHttpClient, Materializer materializer) {
        cnmInstrumentation = InstrumentedAhcWSClient.instrumentation(materializer);
        clientContext = InstrumentedAhcWSClient.clientCreated(cnmInstrumentation);
    }

    public void aroundClose() throws IOException {
        // The wrapped close runs first; if it throws, _closed stays false and clientDestroyed is
        // not called.
        OriginalMethod.callVoid();
        if (!_closed) {
            _closed = true;
            InstrumentedAhcWSClient.clientDestroyed(cnmInstrumentation, clientContext);
        }
    }

    CompletionStage<StandaloneWSResponse> execute(Request request) {
        CompletableFuture<StandaloneWSResponse> result = new CompletableFuture<>();
        Object requestContext = InstrumentedAhcWSClient.clientRequest(cnmInstrumentation, clientContext, request);
        AsyncCompletionHandlerImpl handler = new AsyncCompletionHandlerImpl(result, cnmInstrumentation, requestContext);
        try {
            asyncHttpClient.executeRequest(request, handler);
        } catch (RuntimeException exception) {
            handler.onThrowable(exception);
        }
        return result;
    }
}
