package akka.remote

import akka.actor.ExtendedActorSystem
import akka.remote.instrument.RemoteContext
import cinnamon.agent.api.OriginalMethod

/**
 * Template of Akka's MessageSerializer object: the wrapper of deserialize, which classic remoting
 * calls for each received message before it delivers it.
 */
object MessageSerializer {

  def aroundDeserialize(system: ExtendedActorSystem, messageProtocol: WireFormats.SerializedMessage): AnyRef = {
    val start = System.nanoTime
    val message = OriginalMethod.call()
    RemoteContext.messageDeserialized(message, System.nanoTime - start)
    message
  }
}
