/*
 * Disabled, do-nothing instrumentation handed out as one shared instance by its parameterless
 * create; the factory uses it when nothing is configured or creation fails.
 */
package cinnamon.instrument.akka.persistence;

public final class NoAkkaPersistenceInstrumentation extends EmptyAkkaPersistenceInstrumentation {

    private static final AkkaPersistenceInstrumentation INSTANCE = new NoAkkaPersistenceInstrumentation();
    
    public static AkkaPersistenceInstrumentation create() {
        return INSTANCE;
    }

    private NoAkkaPersistenceInstrumentation() {}
    
    @Override
    public boolean isEnabled() {
        return false;
    }
}
