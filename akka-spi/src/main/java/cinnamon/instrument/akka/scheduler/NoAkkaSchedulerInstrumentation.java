/*
 * Holds the shared disabled scheduler instrumentation: its callbacks are the inherited no-ops and
 * isEnabled is false.
 */
package cinnamon.instrument.akka.scheduler;

/**
 * Disabled fallback, shared as a single instance.
 */
public final class NoAkkaSchedulerInstrumentation extends EmptyAkkaSchedulerInstrumentation {

    /**
     * Takes no arguments, matching the empty argument list the factory uses for fallbacks.
     */
    public static AkkaSchedulerInstrumentation create() {
        return INSTANCE;
    }

    private static final AkkaSchedulerInstrumentation INSTANCE = new NoAkkaSchedulerInstrumentation();

    private NoAkkaSchedulerInstrumentation() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
