/*
 * Shared, disabled instrumentation that does nothing. PlayWSInstrumentation.create falls back to
 * it by calling its static create with no arguments.
 */
package cinnamon.instrument.play.ws;

public class NoPlayWSInstrumentation extends EmptyPlayWSInstrumentation {

    private final static PlayWSInstrumentation INSTANCE = new NoPlayWSInstrumentation();

    public static PlayWSInstrumentation create() {
        return INSTANCE;
    }

    private NoPlayWSInstrumentation() {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
