package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.Address;
import akka.dispatch.sysmsg.SystemMessage;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Supplies a no-op for every remote callback, returning EMPTY_CONTEXT where a context is asked
 * for; the actor callbacks stay to be implemented.
 */
public abstract class EmptyRemoteInstrumentation extends RemoteInstrumentation {

    @Override
    public Object remoteSystemMessageSent(ActorRef recipient, SystemMessage message) {
        return EMPTY_CONTEXT;
    }

    @Override
    public Object remoteActorTold(ActorRef recipient, Object message, ActorRef sender) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void remoteNodeQuarantined(Address selfAddress, Address remoteAddress, long uid, String reason) {
    }

    @Override
    public void shardEntityUpdates(Address selfAddress, ActorRef shard, String typeName, String shardId, int size) {
    }

    @Override
    public boolean remoteSerializationTimingEnabled() {
        return false;
    }

    @Override
    public int remoteIdentifier() {
        return 0;
    }

    @Override
    public void remoteSerializeContext(Object context, ByteBuffer buffer) {
    }

    @Override
    public Object remoteDeserializeContext(ByteBuffer buffer, int length) {
        return EMPTY_CONTEXT;
    }

    @Override
    public void remoteMessageSent(Object message, Object context, int size, long time) {
    }

    @Override
    public void remoteMessageReceived(ActorRef recipient, Object message, ActorRef sender, Object context, int size, long time) {
    }

    @Override
    public void splitBrainResolverDecision(Address selfAddress, String decision, Set<Address> nodes, Set<Address> unreachableNodes) {
    }
}
