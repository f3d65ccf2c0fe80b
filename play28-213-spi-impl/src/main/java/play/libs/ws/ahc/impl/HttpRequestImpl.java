package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.HttpRequest;
import cinnamon.instrument.play.ws.Uri;
import play.instrument.ClientContext;
import play.shaded.ahc.org.asynchttpclient.Request;

/**
 * An AHC request as the instrumentation sees it, with the name that Request.setName gave the calling
 * thread when the request was made (null without one); added headers go into the request itself.
 */
public final class HttpRequestImpl implements HttpRequest {

    private final Request request;
    private final String requestName;

    public HttpRequestImpl(Request request) {
        this.request = request;
        this.requestName = ClientContext.currentName();
    }

    @Override
    public Uri getUri() {
        return new UriImpl(request.getUri());
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getRequestName() {
        return requestName;
    }

    @Override
    public void addHeader(String name, String value) {
        request.getHeaders().add(name, value);
    }
}
