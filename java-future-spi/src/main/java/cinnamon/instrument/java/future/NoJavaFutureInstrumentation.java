/*
 * A single shared instance that ignores every event and reports itself as disabled, so isEnabled
 * returns false while it is the global instrumentation.
 */
package cinnamon.instrument.java.future;

public class NoJavaFutureInstrumentation extends EmptyJavaFutureInstrumentation {

    private static final JavaFutureInstrumentation INSTANCE = new NoJavaFutureInstrumentation();

    public static JavaFutureInstrumentation create() {
        return INSTANCE;
    }

    private NoJavaFutureInstrumentation() {
    }

    @Override
    public boolean enabled() {
        return false;
    }
}
