package play.libs.ws.ahc.impl;

import cinnamon.instrument.play.ws.Uri;

/**
 * The URI of an AHC request; the port is the explicit one or the scheme's default.
 */
public final class UriImpl implements Uri {

    private final play.shaded.ahc.org.asynchttpclient.uri.Uri uri;

    public UriImpl(play.shaded.ahc.org.asynchttpclient.uri.Uri uri) {
        this.uri = uri;
    }

    @Override
    public String getHost() {
        return uri.getHost();
    }

    @Override
    public int getPort() {
        return uri.getExplicitPort();
    }

    @Override
    public String getPath() {
        return uri.getPath();
    }
}
