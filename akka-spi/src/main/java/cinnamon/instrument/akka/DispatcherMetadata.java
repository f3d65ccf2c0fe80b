package cinnamon.instrument.akka;

/**
 * Metadata that an instrumentation keeps for a dispatcher. Listed for copying into the
 * application; nothing in the agent calls members on it.
 */
public interface DispatcherMetadata {
}
