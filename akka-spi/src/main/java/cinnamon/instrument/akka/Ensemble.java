/*
 * Built by create from the class names under INSTRUMENTATIONS_SETTING. Each name is instantiated
 * through ActorInstrumentation.create, null or disabled results are dropped, and the rest are
 * ordered by their dependencies(); only two or more survivors are wrapped in an Ensemble. The
 * member array is fixed in the constructor, so a member's index is also its slot in every context
 * array. A context-returning callback builds a new array per call, and combined either returns it
 * or collapses it to EMPTY_CONTEXT; getContexts undoes that when the context reaches a later
 * callback. Over the wire, only the first remote member's slot is carried.
 */
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.DynamicAccess;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.EventStream;
import akka.event.Logging;
import akka.util.Timeout;

import cinnamon.shaded.datastructure.Lists;

import com.typesafe.config.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Combines several configured instrumentations. Each callback reaches every member in dependency
 * order (completions in reverse order); a callback that returns a context returns an Object[] of
 * the members' contexts, indexed like the members, or EMPTY_CONTEXT when all of them are empty.
 * Remote and ask callbacks reach the members that are RemoteInstrumentation or
 * AskPatternActorInstrumentation.
 */
public final class Ensemble extends RemoteInstrumentation implements AskPatternActorInstrumentation {

    /**
     * Metadata of several members. Listed for copying into the application; nothing in the agent
     * calls members on it.
     */
    public static final class MultiActorMetadata implements ActorMetadata {
    }

    /**
     * Metadata of several members. Listed for copying into the application; nothing in the agent
     * calls members on it.
     */
    public static final class MultiDispatcherMetadata implements DispatcherMetadata {
    }

    /**
     * Each name is created on its own and disabled ones are dropped; a single survivor is returned
     * unwrapped and none gives a quiet DisabledException.
     */
    public static ActorInstrumentation create(final DynamicAccess dynamicAccess,
                                              final String name,
                                              final Config config,
                                              final EventStream eventStream) throws DisabledException {
        // Collects only the surviving members, in config order until the sort below.
        final List<ActorInstrumentation> instrumentations = new LinkedList<>();
        for (String className : config.getStringList(INSTRUMENTATIONS_SETTING)) {
            // Passing a one-element list makes each class name its own instance, whose isEnabled
            // is checked on its own.
            final ActorInstrumentation instrumentation =
                ActorInstrumentation.create(Collections.singletonList(className), dynamicAccess, name, config, eventStream);
            // A null result or isEnabled() false drops the class; nothing is recorded for it.
            if (instrumentation != null && instrumentation.isEnabled()) {
                instrumentations.add(instrumentation);
            }
        }

        // Ordering comes from each member's dependencies(). The resulting order fixes the forward
        // and reverse call order of every callback and each member's context index.
        final List<ActorInstrumentation> sorted =
            Lists.topologicalSortByClassName(instrumentations, ActorInstrumentation::dependencies);

        if (sorted.isEmpty()) {
            // With every class dropped, or an empty list in config, DisabledException tells the
            // caller there is no instrumentation at all.
            throw new DisabledException("");
        }
        else if (sorted.size() == 1) {
            // A single survivor is returned as is, which avoids the per-call array allocation and
            // the Object[] contexts an Ensemble would add.
            return sorted.get(0);
        }
        else {
            return new Ensemble(sorted);
        }
    }

    // ------------------------------------------------------------------------

    private final ActorInstrumentation[] instrumentations;
    /**
     * Cached member count; it is also the size of every context array this class builds or
     * accepts.
     */
    private final int length;
    /**
     * Shared array holding one EMPTY_CONTEXT per member, handed out by getContexts for any
     * collapsed context. No code here writes to it after the constructor.
     */
    private final Object[] emptyContexts;

    /**
     * The list's order becomes the call order; create passes the sorted list.
     */
    public Ensemble(final List<ActorInstrumentation> list) {
        length = list.size();
        instrumentations = list.toArray(new ActorInstrumentation[length]);
        emptyContexts = new Object[length];
        // Filled once so getContexts can return the same array for every collapsed context without
        // allocating.
        Arrays.fill(emptyContexts, EMPTY_CONTEXT);
    }

    private Object[] getContexts(final Object context) {
        // Reverses combined. EMPTY_CONTEXT expands to one EMPTY_CONTEXT per member, and anything
        // else must be an Object[] of this Ensemble's length, or the cast or indexing fails. For
        // two members, EMPTY_CONTEXT gives [EMPTY_CONTEXT, EMPTY_CONTEXT], so member 1 sees
        // EMPTY_CONTEXT just as if it had returned it.
        return context == EMPTY_CONTEXT ? emptyContexts : (Object[]) context;
    }

    private static Object combined(final Object[] contexts) {
        // Returns the array itself as soon as one slot is not EMPTY_CONTEXT, compared by identity;
        // otherwise it returns EMPTY_CONTEXT. For two members, [EMPTY_CONTEXT, c] stays an array
        // and member 1 later gets c back, while [EMPTY_CONTEXT, EMPTY_CONTEXT] becomes
        // EMPTY_CONTEXT and the array is dropped.
        for (Object context : contexts) {
            if (context != EMPTY_CONTEXT) return contexts;
        }
        return EMPTY_CONTEXT;
    }

    private RemoteInstrumentation remote(final int i) {
        // Null when member i is not a RemoteInstrumentation; the remote callbacks skip such
        // members, so their context slots stay null.
        return instrumentations[i] instanceof RemoteInstrumentation ? (RemoteInstrumentation) instrumentations[i] : null;
    }

    private AskPatternActorInstrumentation ask(final int i) {
        // Same test as remote, for AskPatternActorInstrumentation; the ask callbacks skip members
        // for which this is null.
        return instrumentations[i] instanceof AskPatternActorInstrumentation ? (AskPatternActorInstrumentation) instrumentations[i] : null;
    }

    // ------------------------------------------------------------------------

    @Override
    public void systemStarted(ActorSystem system) {
        // Forward order, index 0 first; the matching systemShutdown below walks the array
        // backwards.
        for (int i = 0; i < length; i++) instrumentations[i].systemStarted(system);
    }

    @Override
    public void systemShutdown(ActorSystem system) {
        // Reverse order, so the member started last in systemStarted is the first to shut down.
        for (int i = length - 1; i >= 0; i--) instrumentations[i].systemShutdown(system);
    }

    @Override
    public void actorCreated(ActorRef actor, MessageDispatcher dispatcher) {
        for (int i = 0; i < length; i++) instrumentations[i].actorCreated(actor, dispatcher);
    }

    @Override
    public void actorStarted(ActorRef actor) {
        for (int i = 0; i < length; i++) instrumentations[i].actorStarted(actor);
    }

    @Override
    public void actorStopped(ActorRef actor) {
        for (int i = 0; i < length; i++) instrumentations[i].actorStopped(actor);
    }

    @Override
    public Object actorTold(ActorRef recipient, Object message, ActorRef sender) {
        // A new array per call, because combined may return it as this message's own context.
        final Object[] result = new Object[length];
        for (int i = 0; i < length; i++) result[i] = instrumentations[i].actorTold(recipient, message, sender);
        return combined(result);
    }

    @Override
    public Object actorReceived(ActorRef actor, Object message, ActorRef sender, Object toldContext) {
        // Member i receives slot i of toldContext; a collapsed EMPTY_CONTEXT gives each member
        // EMPTY_CONTEXT.
        final Object[] contexts = getContexts(toldContext);
        final Object[] result = new Object[length];
        for (int i = 0; i < length; i++) result[i] = instrumentations[i].actorReceived(actor, message, sender, contexts[i]);
        return combined(result);
    }

    @Override
    public void actorCompleted(ActorRef actor, Object message, ActorRef sender, Object context) {
        final Object[] contexts = getContexts(context);
        // Completion runs backwards, last member first, so each member's handling nests inside
        // that of the members before it.
        for (int i = length - 1; i >= 0; i--) instrumentations[i].actorCompleted(actor, message, sender, contexts[i]);
    }

    @Override
    public Object systemMessageSent(ActorRef recipient, SystemMessage message) {
        final Object[] result = new Object[length];
        for (int i = 0; i < length; i++) result[i] = instrumentations[i].systemMessageSent(recipient, message);
        return combined(result);
    }

    @Override
    public Object systemMessageReceived(ActorRef actor, SystemMessage message, Object sentContext) {
        final Object[] contexts = getContexts(sentContext);
        final Object[] result = new Object[length];
        // Same unpack-and-recombine step as actorReceived, applied to the sentContext of system
        // messages.
        for (int i = 0; i < length; i++) result[i] = instrumentations[i].systemMessageReceived(actor, message, contexts[i]);
        return combined(result);
    }

    @Override
    public void systemMessageCompleted(ActorRef actor, SystemMessage message, Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = length - 1; i >= 0; i--) instrumentations[i].systemMessageCompleted(actor, message, contexts[i]);
    }

    @Override
    public void eventActorFailure(ActorRef actor, Throwable cause) {
        // Event callbacks carry no context and fan out in index order.
        for (int i = 0; i < length; i++) instrumentations[i].eventActorFailure(actor, cause);
    }

    @Override
    public void eventLogError(Logging.Error error) {
        for (int i = 0; i < length; i++) instrumentations[i].eventLogError(error);
    }

    @Override
    public void eventLogWarning(Logging.Warning warning) {
        for (int i = 0; i < length; i++) instrumentations[i].eventLogWarning(warning);
    }

    @Override
    public void eventUnhandled(ActorRef recipient, Object message, ActorRef sender) {
        for (int i = 0; i < length; i++) instrumentations[i].eventUnhandled(recipient, message, sender);
    }

    @Override
    public void eventDeadLetter(ActorRef recipient, Object message, ActorRef sender) {
        for (int i = 0; i < length; i++) instrumentations[i].eventDeadLetter(recipient, message, sender);
    }

    @Override
    public void actorMessageDropped(ActorRef recipient, Object message, ActorRef sender) {
        for (int i = 0; i < length; i++) instrumentations[i].actorMessageDropped(recipient, message, sender);
    }

    @Override
    public void actorStashed(ActorRef actor, Object message, ActorRef sender) {
        for (int i = 0; i < length; i++) instrumentations[i].actorStashed(actor, message, sender);
    }

    @Override
    public void actorUnstashed(ActorRef actor, int count) {
        for (int i = 0; i < length; i++) instrumentations[i].actorUnstashed(actor, count);
    }

    @Override
    public void actorStashCleared(ActorRef actor, int count) {
        for (int i = 0; i < length; i++) instrumentations[i].actorStashCleared(actor, count);
    }

    @Override
    public void actorStashCleared(ActorRef actor) {
        for (int i = 0; i < length; i++) instrumentations[i].actorStashCleared(actor);
    }

    @Override
    public void actorRouted(ActorRef router, Object message, ActorRef sender, Object toldContext) {
        // Routing takes each member's slot of the told context but returns nothing, and it runs in
        // forward order.
        final Object[] contexts = getContexts(toldContext);
        for (int i = 0; i < length; i++) instrumentations[i].actorRouted(router, message, sender, contexts[i]);
    }

    @Override
    public Object dispatcherCreated(MessageDispatcher dispatcher) {
        final Object[] result = new Object[length];
        for (int i = 0; i < length; i++) result[i] = instrumentations[i].dispatcherCreated(dispatcher);
        // Same shape as actorTold: one slot per member, collapsed to EMPTY_CONTEXT when every
        // member returned it.
        return combined(result);
    }

    @Override
    public void dispatcherStarted(MessageDispatcher dispatcher, Object context) {
        final Object[] contexts = getContexts(context);
        // Each dispatcher callback passes member i slot i of the given context.
        for (int i = 0; i < length; i++) instrumentations[i].dispatcherStarted(dispatcher, contexts[i]);
    }

    @Override
    public void dispatcherInhabitants(MessageDispatcher dispatcher, long inhabitants, Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; i++) instrumentations[i].dispatcherInhabitants(dispatcher, inhabitants, contexts[i]);
    }

    @Override
    public void dispatcherExecute(MessageDispatcher dispatcher, Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; i++) instrumentations[i].dispatcherExecute(dispatcher, contexts[i]);
    }

    @Override
    public void dispatcherShutdown(MessageDispatcher dispatcher, Object context) {
        final Object[] contexts = getContexts(context);
        // Dispatcher shutdown, like system shutdown, goes from the last member to the first.
        for (int i = length - 1; i >= 0; i--) instrumentations[i].dispatcherShutdown(dispatcher, contexts[i]);
    }

    @Override
    public void mailboxScheduled(ActorRef actor) {
        for (int i = 0; i < length; i++) instrumentations[i].mailboxScheduled(actor);
    }

    @Override
    public void mailboxRunStarted(ActorRef actor) {
        for (int i = 0; i < length; i++) instrumentations[i].mailboxRunStarted(actor);
    }

    @Override
    public void mailboxRunCompleted(ActorRef actor) {
        // Run completion walks backwards, the reverse of mailboxRunStarted's forward order.
        for (int i = length - 1; i >= 0; i--) instrumentations[i].mailboxRunCompleted(actor);
    }

    @Override
    public void mailboxIdle(ActorRef actor) {
        for (int i = 0; i < length; i++) instrumentations[i].mailboxIdle(actor);
    }

    @Override
    public Object messageBuffered(Object message, ActorRef sender) {
        final Object[] result = new Object[length];
        for (int i = 0; i < length; i++) result[i] = instrumentations[i].messageBuffered(message, sender);
        return combined(result);
    }

    @Override
    public void messageUnbuffered(Object message, ActorRef sender, Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; i++) instrumentations[i].messageUnbuffered(message, sender, contexts[i]);
    }

    // ------------------------------------------------------------------------

    @Override
    public Object askStarted(ActorRef actor, Object message, Timeout timeout) {
        final Object[] result = new Object[length];
        // Only members that implement AskPatternActorInstrumentation are called; the slots of the
        // others stay null rather than EMPTY_CONTEXT.
        for (int i = 0; i < length; i++) if (ask(i) != null) result[i] = ask(i).askStarted(actor, message, timeout);
        return combined(result);
    }

    @Override
    public void askCompleted(ActorRef actor, Object message, Object reply, Object context) {
        final Object[] contexts = getContexts(context);
        // Reverse order, the opposite of askStarted's forward order; contexts[i] is member i's
        // slot.
        for (int i = length - 1; i >= 0; i--) if (ask(i) != null) ask(i).askCompleted(actor, message, reply, contexts[i]);
    }

    @Override
    public void askTimedOut(ActorRef actor, Object message, Timeout timeout, Object context) {
        final Object[] contexts = getContexts(context);
        // A timeout ends the ask just as askCompleted does, so it also walks backwards.
        for (int i = length - 1; i >= 0; i--) if (ask(i) != null) ask(i).askTimedOut(actor, message, timeout, contexts[i]);
    }

    // ------------------------------------------------------------------------

    @Override
    public Object remoteSystemMessageSent(ActorRef recipient, SystemMessage message) {
        final Object[] result = new Object[length];
        // Members that are not RemoteInstrumentation are skipped and keep a null slot.
        for (int i = 0; i < length; i++) if (remote(i) != null) result[i] = remote(i).remoteSystemMessageSent(recipient, message);
        return combined(result);
    }

    @Override
    public Object remoteActorTold(ActorRef recipient, Object message, ActorRef sender) {
        final Object[] result = new Object[length];
        for (int i = 0; i < length; i++) if (remote(i) != null) result[i] = remote(i).remoteActorTold(recipient, message, sender);
        return combined(result);
    }

    @Override
    public void remoteNodeQuarantined(Address selfAddress, Address remoteAddress, long uid, String reason) {
        // Remote event callbacks return nothing and reach remote members in forward order.
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).remoteNodeQuarantined(selfAddress, remoteAddress, uid, reason);
    }

    @Override
    public void remoteFailureDetectorHeartbeat(Address selfAddress, Address remoteAddress) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).remoteFailureDetectorHeartbeat(selfAddress, remoteAddress);
    }

    @Override
    public void remoteFailureDetectorPhi(Address selfAddress, Address remoteAddress, double phi) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).remoteFailureDetectorPhi(selfAddress, remoteAddress, phi);
    }

    @Override
    public void shardEntityUpdates(Address selfAddress, ActorRef shard, String typeName, String shardId, int size) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).shardEntityUpdates(selfAddress, shard, typeName, shardId, size);
    }

    @Override
    public void shardRegionStarted(Address selfAddress, ActorRef region, String typeName, boolean isProxy) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).shardRegionStarted(selfAddress, region, typeName, isProxy);
    }

    @Override
    public void shardRegionStopped(Address selfAddress, ActorRef region, String typeName, boolean isProxy) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).shardRegionStopped(selfAddress, region, typeName, isProxy);
    }

    @Override
    public void shardRegionShardUpdates(Address selfAddress, ActorRef region, String typeName, int size) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).shardRegionShardUpdates(selfAddress, region, typeName, size);
    }

    @Override
    public void shardRegionMessageDelivered(Address selfAddress, ActorRef region, String typeName, Object message, ActorRef sender) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).shardRegionMessageDelivered(selfAddress, region, typeName, message, sender);
    }

    @Override
    public void clusterEvent(Address selfAddress, Object event) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).clusterEvent(selfAddress, event);
    }

    @Override
    public void clusterJoinSeedNodesTimedOut(Address selfAddress, List<Address> seedNodes, int attempt) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).clusterJoinSeedNodesTimedOut(selfAddress, seedNodes, attempt);
    }

    @Override
    public void clusterSingletonManagerBecameOldest(Address selfAddress, ActorRef manager) {
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).clusterSingletonManagerBecameOldest(selfAddress, manager);
    }

    @Override
    public boolean remoteSerializationTimingEnabled() {
        // Returns true as soon as any remote member asks for timing; returns false when there is
        // no remote member or none asks.
        for (int i = 0; i < length; i++) if (remote(i) != null && remote(i).remoteSerializationTimingEnabled()) return true;
        return false;
    }

    /**
     * One context section goes over the wire: the first RemoteInstrumentation member's, under its
     * identifier.
     */
    private int firstRemote() {
        // Returns -1 when no member is a RemoteInstrumentation; the three callers below treat that
        // as nothing to write or read.
        for (int i = 0; i < length; i++) if (remote(i) != null) return i;
        return -1;
    }

    @Override
    public int remoteIdentifier() {
        final int i = firstRemote();
        // Returns 0 when firstRemote finds no remote member, the same as
        // EmptyRemoteInstrumentation's default.
        return i < 0 ? 0 : remote(i).remoteIdentifier();
    }

    @Override
    public void remoteSerializeContext(Object context, ByteBuffer buffer) {
        final int i = firstRemote();
        // Only the first remote member's slot is written, in that member's own format, and the
        // other members' contexts are not serialized. getContexts turns a collapsed context into
        // EMPTY_CONTEXT for that member.
        if (i >= 0) remote(i).remoteSerializeContext(getContexts(context)[i], buffer);
    }

    @Override
    public Object remoteDeserializeContext(ByteBuffer buffer, int length) {
        final int i = firstRemote();
        if (i < 0) return EMPTY_CONTEXT;
        // this.length is needed because the parameter named length shadows the member-count field.
        final Object[] result = new Object[this.length];
        // The decoded value fills only the first remote member's slot, matching
        // remoteSerializeContext; every other slot is left null.
        result[i] = remote(i).remoteDeserializeContext(buffer, length);
        return combined(result);
    }

    @Override
    public void remoteMessageSent(Object message, Object context, int size, long time) {
        // Each remote member gets its own slot, together with the size and time that all members
        // share.
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).remoteMessageSent(message, contexts[i], size, time);
    }

    @Override
    public void remoteMessageReceived(ActorRef recipient, Object message, ActorRef sender, Object context, int size, long time) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).remoteMessageReceived(recipient, message, sender, contexts[i], size, time);
    }

    @Override
    public void splitBrainResolverDecision(Address selfAddress, String decision, Set<Address> nodes, Set<Address> unreachableNodes) {
        // Split-brain decisions go only to remote members, in forward order.
        for (int i = 0; i < length; i++) if (remote(i) != null) remote(i).splitBrainResolverDecision(selfAddress, decision, nodes, unreachableNodes);
    }
}
