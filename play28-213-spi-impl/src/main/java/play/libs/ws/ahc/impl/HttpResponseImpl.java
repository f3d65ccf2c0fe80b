/*
 * Adapts either a completed AHC response or the Throwable that ended the call to the
 * instrumentation's HttpResponse view. Each constructor sets one field and leaves the other null,
 * and every accessor falls back to a neutral value when there is no response.
 */
package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.HttpResponse;
import play.shaded.ahc.org.asynchttpclient.Response;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * An AHC response, or the failure that ended the call without one.
 */
public final class HttpResponseImpl implements HttpResponse {

    private final Response response;
    private final Throwable exception;

    public HttpResponseImpl(Response response) {
        this.response = response;
        this.exception = null;
    }

    public HttpResponseImpl(Throwable exception) {
        this.response = null;
        this.exception = exception;
    }

    @Override
    public boolean isResponse() {
        return response != null;
    }

    @Override
    public int getResponseCode() {
        // 0 marks the failure case, since a real HTTP status is never 0.
        return response != null ? response.getStatusCode() : 0;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public String getHeader(String name) {
        return response != null ? response.getHeader(name) : null;
    }

    @Override
    public Iterator<Map.Entry<String, String>> getHeaders() {
        // An empty iterator rather than null on the failure path, so callers can loop over the
        // headers without a null check.
        return response != null ? response.getHeaders().iteratorAsString() : Collections.<Map.Entry<String, String>>emptyIterator();
    }
}
