package cinnamon.agent.core.util;

/**
 * Interface for adding transformers to an agent builder.
 */
public interface TransformerAdder<T> {
    /**
     * param carries the adder's input; the resulting builder is returned.
     */
    AgentBuilder.TransformerBuilder addTransformers(AgentBuilder.TransformerBuilder transformerBuilder, T param);
}
