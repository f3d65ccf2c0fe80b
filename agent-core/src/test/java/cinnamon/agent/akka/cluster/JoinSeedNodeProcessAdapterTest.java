/*
 * Checks for which Akka versions JoinSeedNodeProcessAdapter adds a transformer, by counting what
 * it puts on a fresh builder.
 */
package cinnamon.agent.akka.cluster;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.Version;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JoinSeedNodeProcessAdapterTest {
    static int transforms(String akkaVersion) {
        // Only the Akka version varies; Scala stays at 2.13.18.
        AkkaInstrumenterData data = AkkaInstrumenterData.selectFor(new Version(akkaVersion), new Version("2.13.18"));
        return JoinSeedNodeProcessAdapter.instance.addTransformers(new AgentBuilder.TransformerBuilder.Default(), data).getTransformers().size();
    }

    @Test
    void akka2_6UpTo2_6_3GetsTheAdapter() {
        // The range is 2.6.0 to 2.6.3 inclusive; 2.6.4 already gets none.
        assertEquals(1, transforms("2.6.0"));
        assertEquals(1, transforms("2.6.3"));
        assertEquals(0, transforms("2.6.4"));
    }
}
