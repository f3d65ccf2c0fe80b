package akka.cluster.sharding

import akka.actor.{ Actor, ActorRef, ActorSystemImpl, Address, Props }
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

class InstrumentedShardRegion extends Actor {
  var cnmInstrumentation: RemoteInstrumentation = _
  var cnmSelfAddress: Address = _
  var cnmTypeName: String = _
  var isProxyRegion: Boolean = _

  var shards: Map[String, ActorRef] = _

  def receive = ???

  /**
   * Runs at the end of the constructor. cnmInstrumentation stays null unless the system's
   * instrumentation is a RemoteInstrumentation, and every report below checks it; a region
   * without entity props is a proxy.
   */
  def shardRegionInitialized2510(typeName: String, entityProps: Option[String ⇒ Props]): Unit = {
    val system = context.system.asInstanceOf[ActorSystemImpl]
    system.instrumentation match {
      case ri: RemoteInstrumentation ⇒
        cnmInstrumentation = ri
        cnmSelfAddress = system.cnmSelfAddress
        cnmTypeName = typeName
        isProxyRegion = entityProps.isEmpty
        ri.shardRegionStarted(cnmSelfAddress, self, typeName, isProxyRegion)
      case _ ⇒ cnmInstrumentation = null
    }
  }

  // The wrapper of postStop, named as Actor's own hook is.
  override def aroundPostStop(): Unit = {
    OriginalMethod.callVoid()
    if (cnmInstrumentation != null)
      cnmInstrumentation.shardRegionStopped(cnmSelfAddress, self, cnmTypeName, isProxyRegion)
  }

  def aroundDeliverMessage(message: Any, sender: ActorRef): Unit = {
    if (cnmInstrumentation != null)
      cnmInstrumentation.shardRegionMessageDelivered(cnmSelfAddress, self, cnmTypeName, message, sender)
    OriginalMethod.callVoid()
  }

  /**
   * Reports the region's number of shards when the call started a shard.
   */
  def aroundGetShard(id: String): Option[ActorRef] = {
    val sizeBefore = shards.size
    val result = OriginalMethod.callTyped[Option[ActorRef]]()
    if (cnmInstrumentation != null && shards.size != sizeBefore)
      cnmInstrumentation.shardRegionShardUpdates(cnmSelfAddress, self, cnmTypeName, shards.size)
    result
  }

  /**
   * Reports the region's number of shards when the terminated actor was one of its shards.
   */
  def aroundReceiveTerminated(ref: ActorRef): Unit = {
    val sizeBefore = shards.size
    OriginalMethod.callVoid()
    if (cnmInstrumentation != null && shards.size != sizeBefore)
      cnmInstrumentation.shardRegionShardUpdates(cnmSelfAddress, self, cnmTypeName, shards.size)
  }
}
