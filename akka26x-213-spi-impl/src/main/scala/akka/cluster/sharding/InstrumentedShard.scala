/*
 * Reports a cluster shard's entity count to remote instrumentation. shardInitialized keeps the
 * system's instrumentation only if it is a RemoteInstrumentation, and then stores the address,
 * type name and shard id used in every report. The get and get-or-create wrappers call the
 * original method, compare the idByRef size before and after, and report only when it changed.
 * aroundEntityCreated reports the count the original returns. The two entityTerminated variants
 * report the current size, read either from idByRef or from the entities accessor.
 */
package akka.cluster.sharding

import akka.actor.{ Actor, ActorRef }
import akka.actor.ActorSystemImpl
import akka.actor.Address
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.RemoteInstrumentation

class InstrumentedShard extends Actor {
  var cnmInstrumentation: RemoteInstrumentation = _
  var cnmSelfAddress: Address = _
  var cnmTypeName: String = _
  var cnmShardId: String = _

  def shardInitialized(typeName: String, shardId: String): Unit = {
    context.system.asInstanceOf[ActorSystemImpl].instrumentation match {
      case ri: RemoteInstrumentation ⇒
        cnmInstrumentation = ri
      case _ ⇒ cnmInstrumentation = null // no remote instrumentation
    }

    // Every report checks cnmInstrumentation for null, so without remote instrumentation the other
    // fields stay unset and nothing is reported.
    if (cnmInstrumentation != null) {
      cnmSelfAddress = context.system.asInstanceOf[ActorSystemImpl].cnmSelfAddress
      cnmTypeName = typeName
      cnmShardId = shardId
    }
  }

  final class Entities {
    def size: Int = ???
  }

  var idByRef: Map[ActorRef, String] = Map.empty

  /**
   * Akka 2.6.14 names the accessor of Shard's private entities with its mangled name.
   */
  def akka$cluster$sharding$Shard$$entities: Entities = ???

  def receive = ???

  def aroundGetEntity(id: String): ActorRef = {
    val sizeBefore = idByRef.size
    val result = OriginalMethod.callTyped[ActorRef]
    val sizeAfter = idByRef.size
    // For example, 3 entries before and 4 after reports 4, while an unchanged size reports
    // nothing.
    if (cnmInstrumentation != null && sizeAfter != sizeBefore)
      cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, self, cnmTypeName, cnmShardId, sizeAfter)
    result
  }

  def aroundGetOrCreateEntity(id: String, onCreate: ActorRef ⇒ Unit): ActorRef = {
    val sizeBefore = idByRef.size
    val result = OriginalMethod.callTyped[ActorRef]
    val sizeAfter = idByRef.size
    if (cnmInstrumentation != null && sizeAfter != sizeBefore)
      cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, self, cnmTypeName, cnmShardId, sizeAfter)
    result
  }

  def aroundGetOrCreateEntity(id: String): ActorRef = {
    val sizeBefore = idByRef.size
    val result = OriginalMethod.callTyped[ActorRef]
    val sizeAfter = idByRef.size
    if (cnmInstrumentation != null && sizeAfter != sizeBefore)
      cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, self, cnmTypeName, cnmShardId, sizeAfter)
    result
  }

  def aroundEntityCreated(id: String): Int = {
    // Unlike the lookup wrappers, this reports on every call, whether or not the count changed.
    val size = OriginalMethod.callInt
    if (cnmInstrumentation != null)
      cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, self, cnmTypeName, cnmShardId, size)
    size
  }

  def entityTerminated(ref: ActorRef): Unit = {
    if (cnmInstrumentation != null)
      cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, self, cnmTypeName, cnmShardId, idByRef.size)
  }

  def entityTerminated267(ref: ActorRef): Unit = {
    if (cnmInstrumentation != null)
      // Same report as entityTerminated, but the count comes from the entities accessor instead of
      // idByRef.
      cnmInstrumentation.shardEntityUpdates(cnmSelfAddress, self, cnmTypeName, cnmShardId, akka$cluster$sharding$Shard$$entities.size)
  }

}
