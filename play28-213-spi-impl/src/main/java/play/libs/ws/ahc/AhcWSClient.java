package play.libs.ws.ahc;

import cinnamon.instrument.play.ws.PlayWSInstrumentation;

/**
 * Template of Play's Java AhcWSClient: the agent adds getInstrumentation, which reads the field that it
 * adds to the wrapped StandaloneAhcWSClient.
 */
public class AhcWSClient {

    private final StandaloneAhcWSClient client;

    AhcWSClient(StandaloneAhcWSClient client) {
        this.client = client;
    }

    public PlayWSInstrumentation getInstrumentation() {
        return client.cnmInstrumentation;
    }
}
