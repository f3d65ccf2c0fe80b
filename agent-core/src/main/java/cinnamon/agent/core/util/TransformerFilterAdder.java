package cinnamon.agent.core.util;

/**
 * Interface for transform filters.
 */
public interface TransformerFilterAdder {
	/**
	 * Receives the builder and returns the builder to continue with.
	 */
	AgentBuilder addTransformerFilter(AgentBuilder builder);
}
