/*
 * Supplies transformer filter adders and an info greeting message.
 */
package cinnamon.agent.core.util;

import java.util.List;

public interface AgentDelegate {
    List<TransformerFilterAdder> getTransformerFilterAdders();
    String infoGreetingMessage();
}
