/*
 * Target host, port and path of an outgoing request, given without any HTTP library types.
 */
package cinnamon.instrument.play.ws;

public interface Uri {

    String getHost();

    int getPort();

    String getPath();

}
