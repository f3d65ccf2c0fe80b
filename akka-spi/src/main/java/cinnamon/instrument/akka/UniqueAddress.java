package cinnamon.instrument.akka;

/**
 * A node's address with its uid. Listed for copying into the application; nothing in the agent
 * calls members on it.
 */
public final class UniqueAddress {
}
