package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.Address;
import akka.dispatch.sysmsg.SystemMessage;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * An actor instrumentation that also gets the callbacks of Akka remote, cluster sharding and the
 * split brain resolver; the templates there call it when the system's instrumentation is one.
 */
public abstract class RemoteInstrumentation extends ActorInstrumentation {

    public abstract Object remoteSystemMessageSent(ActorRef recipient, SystemMessage message);

    public abstract Object remoteActorTold(ActorRef recipient, Object message, ActorRef sender);

    public abstract void remoteNodeQuarantined(Address selfAddress, Address remoteAddress, long uid, String reason);

    public abstract void shardEntityUpdates(Address selfAddress, ActorRef shard, String typeName, String shardId, int size);

    public abstract boolean remoteSerializationTimingEnabled();

    public abstract int remoteIdentifier();

    public abstract void remoteSerializeContext(Object context, ByteBuffer buffer);

    public abstract Object remoteDeserializeContext(ByteBuffer buffer, int length);

    public abstract void remoteMessageSent(Object message, Object context, int size, long time);

    public abstract void remoteMessageReceived(ActorRef recipient, Object message, ActorRef sender, Object context, int size, long time);

    public abstract void splitBrainResolverDecision(Address selfAddress, String decision, Set<Address> nodes, Set<Address> unreachableNodes);
}
