package cinnamon.instrument.scala.future;

/**
 * Singleton that reports itself disabled, so the instrumented futures skip every hook.
 */
public class NoScalaFutureInstrumentation extends EmptyScalaFutureInstrumentation {

    private static final ScalaFutureInstrumentation INSTANCE = new NoScalaFutureInstrumentation();

    public static ScalaFutureInstrumentation create() {
        return INSTANCE;
    }

    private NoScalaFutureInstrumentation() {
    }

    @Override
    public boolean enabled() {
        return false;
    }
}
