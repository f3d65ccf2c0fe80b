package com.calvotor.cinnamon.akka.pattern;

/**
 * Extracts the message that an envelope carries. Without the agent the message is returned as it
 * is; the agent puts the unwrappers of Lagom's Scala and Java DSL command envelopes in front.
 */
public class InstrumentedMessageExtractor {

    public Object extract(Object message) {
        return message;
    }
}
