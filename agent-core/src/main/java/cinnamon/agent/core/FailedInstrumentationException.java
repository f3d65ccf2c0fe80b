/*
 * Unchecked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package cinnamon.agent.core;

public class FailedInstrumentationException extends RuntimeException {

    public FailedInstrumentationException(String message) {
        super(message);
    }

    public FailedInstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }
}
