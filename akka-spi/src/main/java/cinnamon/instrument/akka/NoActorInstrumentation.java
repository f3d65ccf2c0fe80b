/*
 * Holds one shared disabled ActorInstrumentation. The private constructor means create always
 * returns that same instance, and its isEnabled reports false.
 */
package cinnamon.instrument.akka;

/**
 * Disabled fallback, shared as a single instance.
 */
public final class NoActorInstrumentation extends EmptyActorInstrumentation {

    public static ActorInstrumentation create() {
        return INSTANCE;
    }

    private static final ActorInstrumentation INSTANCE = new NoActorInstrumentation();

    private NoActorInstrumentation() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
