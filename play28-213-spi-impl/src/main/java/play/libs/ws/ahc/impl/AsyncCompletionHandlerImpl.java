/*
 * Bridges AHC's completion callback to the CompletableFuture that the Java WS client hands out,
 * and brackets each outcome with instrumentation hooks. Both outcomes keep the same order:
 * clientResponse with the request context given at construction, then completing the future, then
 * clientResponseCompleted with the context that clientResponse returned.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;
import play.libs.ws.StandaloneWSResponse;
import play.libs.ws.ahc.StandaloneAhcWSResponse;
import play.libs.ws.ahc.common.InstrumentedAhcWSClient;
import play.shaded.ahc.org.asynchttpclient.AsyncCompletionHandler;
import play.shaded.ahc.org.asynchttpclient.Response;

import java.util.concurrent.CompletableFuture;

/**
 * Completes the Java client's result with the response or the failure, reporting the response to the
 * instrumentation before and its completion after.
 */
public class AsyncCompletionHandlerImpl extends AsyncCompletionHandler<Response> {

    private final CompletableFuture<StandaloneWSResponse> result;
    private final PlayWSInstrumentation instrumentation;
    /**
     * The context that clientRequest returned for this request; it is passed to clientResponse on
     * success and on failure alike.
     */
    private final Object requestContext;

    public AsyncCompletionHandlerImpl(CompletableFuture<StandaloneWSResponse> result,
                                      PlayWSInstrumentation instrumentation, Object requestContext) {
        this.result = result;
        this.instrumentation = instrumentation;
        this.requestContext = requestContext;
    }

    @Override
    public Response onCompleted(Response response) {
        Object responseContext = InstrumentedAhcWSClient.clientResponse(instrumentation, new HttpResponseImpl(response), requestContext);
        // The finally runs clientResponseCompleted even if building the StandaloneAhcWSResponse or
        // completing the future throws, so every clientResponse call here is matched by a
        // clientResponseCompleted.
        try {
            result.complete(new StandaloneAhcWSResponse(response));
        } finally {
            InstrumentedAhcWSClient.clientResponseCompleted(instrumentation, responseContext);
        }
        // The raw AHC response is the handler's own result; only the future gets the wrapped
        // StandaloneAhcWSResponse.
        return response;
    }

    @Override
    public void onThrowable(Throwable t) {
        // The failure is wrapped as an HttpResponseImpl with no response, so the instrumentation
        // sees isResponse false, status 0 and the Throwable.
        Object responseContext = InstrumentedAhcWSClient.clientResponse(instrumentation, new HttpResponseImpl(t), requestContext);
        try {
            result.completeExceptionally(t);
        } finally {
            InstrumentedAhcWSClient.clientResponseCompleted(instrumentation, responseContext);
        }
    }
}
