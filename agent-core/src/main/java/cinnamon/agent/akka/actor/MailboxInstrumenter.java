/*
 * Instruments Akka mailboxes in three ways. Mailbox's setAsScheduled, setAsIdle and run are
 * wrapped by InstrumentedMailbox. DefaultSystemMessageQueue's systemEnqueue is replaced while its
 * original is kept. Four bounded queue types get a call to
 * InstrumentedMessageQueue.actorMessageDropped inserted in their enqueue methods. All trait and
 * class names go through Trait and Class objects built for the running Scala version.
 * getMessageQueueTransformer builds the enqueue insertions and is shared by all four bounded
 * queues.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Class;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class MailboxInstrumenter {

    private static final String MAILBOX = "akka/dispatch/Mailbox";
    private static final String INSTRUMENTED_MAILBOX = "akka/dispatch/InstrumentedMailbox";
    private static final String METHOD_SET_AS_SCHEDULED = "setAsScheduled()Z";
    private static final String METHOD_SET_AS_IDLE = "setAsIdle()Z";
    private static final String METHOD_RUN = "run()V";

    private static final String DEFAULT_SYSTEM_MESSAGE_QUEUE = "akka/dispatch/DefaultSystemMessageQueue";
    private static final String METHOD_NAME_SYSTEM_ENQUEUE = "systemEnqueue";
    /**
     * Arguments of systemEnqueue, used with VOID_RESULT to build the full method name through the
     * Trait.
     */
    private static final String METHOD_ARGS_SYSTEM_ENQUEUE = "Lakka/actor/ActorRef;Lakka/dispatch/sysmsg/SystemMessage;";
    private static final String VOID_RESULT = "V";

    private static final String BOUNDED_QUEUE_BASED_MESSAGE_QUEUE = "akka/dispatch/BoundedQueueBasedMessageQueue";
    private static final String BOUNDED_DEQUE_BASED_MESSAGE_QUEUE = "akka/dispatch/BoundedDequeBasedMessageQueue";
    private static final String BOUNDED_NODE_BASED_MESSAGE_QUEUE = "akka/dispatch/BoundedNodeMessageQueue";
    private static final String BOUNDED_CONTROL_AWARE_MESSAGE_QUEUE = "akka/dispatch/BoundedControlAwareMailbox$MessageQueue";

    private static final String INSTRUMENTED_MESSAGE_QUEUE = "akka/dispatch/InstrumentedMessageQueue";
    private static final String METHOD_ARGS_ENQUEUE = "Lakka/actor/ActorRef;Lakka/dispatch/Envelope;";
    /**
     * The control-aware queue's enqueueWithTimeout takes the target Queue before the receiver and
     * envelope. Its inserted actorMessageDropped is therefore looked up with this longer
     * descriptor so that its arguments line up with the host method.
     */
    private static final String METHOD_ARGS_ENQUEUE_WITH_TIMEOUT = "Ljava/util/Queue;Lakka/actor/ActorRef;Lakka/dispatch/Envelope;";
    private static final String INTERNAL_ACTOR_REF = "akka/actor/InternalActorRef";
    /**
     * Call marker for the insertion: actorMessageDropped is placed just before each call to
     * InternalActorRef.provider() inside an enqueue method.
     */
    private static final String METHOD_DESCRIPTOR_PROVIDER = "provider()Lakka/actor/ActorRefProvider;";

    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> {
                // Passing MAILBOX makes the systemEnqueue name resolve as the trait is mixed into
                // Mailbox. That name is then used on the trait's implementation class.
                final Trait systemMessageQueue = new Trait(data.getScalaVersion(), DEFAULT_SYSTEM_MESSAGE_QUEUE, MAILBOX);
                final String systemEnqueueMethod = systemMessageQueue.getMethod(METHOD_NAME_SYSTEM_ENQUEUE, METHOD_ARGS_SYSTEM_ENQUEUE, VOID_RESULT);

                // The two traits are transformed through getImplementationName, and the two
                // classes through getClassName. Both kinds are accepted by
                // getMessageQueueTransformer because Trait is usable where Class is expected.
                final Trait boundedQueueTrait = new Trait(data.getScalaVersion(), BOUNDED_QUEUE_BASED_MESSAGE_QUEUE);
                final Trait boundedDequeTrait = new Trait(data.getScalaVersion(), BOUNDED_DEQUE_BASED_MESSAGE_QUEUE);
                final Class boundedNodeQueue = new Class(data.getScalaVersion(), BOUNDED_NODE_BASED_MESSAGE_QUEUE);
                final Class boundedControlAwareQueue = new Class(data.getScalaVersion(), BOUNDED_CONTROL_AWARE_MESSAGE_QUEUE);


                // Every transform returned here targets a different class, so the four queue
                // transforms are independent of the Mailbox and system queue ones.
                return builder
                        // Instrumenting akka.dispatch.Mailbox
                        // Wrapping scheduling, idling and running of each mailbox
                        .transform(MAILBOX,
                                Helpers.wrapMethods(data, INSTRUMENTED_MAILBOX, METHOD_SET_AS_SCHEDULED, METHOD_SET_AS_IDLE, METHOD_RUN)
                        )

                        // Instrumenting DefaultSystemMessageQueue
                        // Replacing systemEnqueue while keeping the original
                        .transform(systemMessageQueue.getImplementationName(), Helpers.replaceMethodAndKeepOriginal(data, systemEnqueueMethod))

                        // Instrumenting message queue classes in order to see if they drop messages which are sent to actor refs
                        .transform(boundedQueueTrait.getImplementationName(),
                                getMessageQueueTransformer(data, boundedQueueTrait, METHOD_ARGS_ENQUEUE, "enqueue")
                        )
                        .transform(boundedDequeTrait.getImplementationName(),
                                getMessageQueueTransformer(data, boundedDequeTrait, METHOD_ARGS_ENQUEUE, "enqueue", "enqueueFirst")
                        )
                        .transform(boundedNodeQueue.getClassName(),
                                getMessageQueueTransformer(data, boundedNodeQueue, METHOD_ARGS_ENQUEUE, "enqueue")
                        )
                        .transform(boundedControlAwareQueue.getClassName(),
                                getMessageQueueTransformer(data, boundedControlAwareQueue, METHOD_ARGS_ENQUEUE_WITH_TIMEOUT, "enqueueWithTimeout")
                        );

            };

    /**
     * Builds one transformer that makes the same insertion in each named method of messageQueue.
     * Every method must share argsDescriptor and return void. For the deque trait, "enqueue" and
     * "enqueueFirst" give two CodeInsertingTransformers, and the second is attached to the first
     * with andThen.
     */
    public static AgentBuilder.Transformer getMessageQueueTransformer(final AkkaInstrumenterData data, final Class messageQueue, final String argsDescriptor, final String... methodNames) {
        final Trait instrumentedQueue = new Trait(data.getScalaVersion(), INSTRUMENTED_MESSAGE_QUEUE);
        // Stays null until the first name is seen. With no method names the method returns null;
        // every call in this class passes at least one name.
        AgentBuilder.Transformer transformer = null;
        for (final String methodName : methodNames) {
            final AgentBuilder.Transformer methodTransformer =
                    new CodeInsertingTransformer(
                            data,
                            messageQueue.getMethod(methodName, argsDescriptor, VOID_RESULT),
                            new CodeInsertingTransformer.BeforeCallInsertionPoint(INTERNAL_ACTOR_REF, METHOD_DESCRIPTOR_PROVIDER),
                            instrumentedQueue.getImplementationName(),
                            instrumentedQueue.getMethod("actorMessageDropped", argsDescriptor, VOID_RESULT)
                    );
            // The first transformer starts the chain, since there is nothing yet to call andThen
            // on.
            if (transformer == null) {
                transformer = methodTransformer;
            } else {
                transformer = transformer.andThen(methodTransformer);
            }
        }
        // Transformers are chained in the order the names were given.
        return transformer;
    }
}
