package cinnamon.instrument.akka;

/**
 * The default {@link ActorInstrumentation.DataRegistry}. Listed for copying into the application;
 * nothing in the agent calls members on it.
 */
public final class DataRegistryImpl implements ActorInstrumentation.DataRegistry {
}
