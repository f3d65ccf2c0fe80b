/*
 * Gives hooks a response's status code, headers or exception without tying them to one HTTP
 * library.
 */
package cinnamon.instrument.play.ws;

import java.util.Iterator;
import java.util.Map;

public interface HttpResponse {

    boolean isResponse();

    int getResponseCode();

    Throwable getException();

    String getHeader(String name);

    Iterator<Map.Entry<String, String>> getHeaders();

}
