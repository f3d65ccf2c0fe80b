package play.api.libs.ws.ahc

import cinnamon.instrument.play.ws.PlayWSInstrumentation

/** Template of Play's Scala AhcWSClient: the agent adds getInstrumentation, read through the accessor that
  * it adds to the wrapped StandaloneAhcWSClient. */
class AhcWSClient(underlyingClient: StandaloneAhcWSClient) {
  def getInstrumentation(): PlayWSInstrumentation = underlyingClient.cnmInstrumentation
}
