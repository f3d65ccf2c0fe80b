package cinnamon.instrument.play.ws;

/**
 * Facade to reconstruct the outgoing request without depending on a specific HTTP library.
 */
public interface HttpRequest {

    Uri getUri();

    String getMethod();

    String getRequestName();

    void addHeader(String name, String value);

}
