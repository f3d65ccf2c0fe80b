/*
 * Registers bytecode transformations of Akka's MessageBuffer and of its nested Node class. On the
 * buffer, an instrumentation field is added and set up by an initializer method tied to the
 * two-node constructor. Then append and foreach are wrapped. On each Node, instrumentation and
 * context fields are added with Scala-var style accessors, and its apply method is wrapped. The
 * two transforms are independent calls on the same builder.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Adds instrumentation state to MessageBuffer and its nodes and wraps the methods that add,
 * iterate and deliver buffered messages.
 */
public class MessageBufferInstrumenter {

    private static final String MESSAGE_BUFFER = "akka/util/MessageBuffer";
    /**
     * Internal name of the nested node class, using the $ separator.
     */
    private static final String NODE = "akka/util/MessageBuffer$Node";
    /**
     * Constructor descriptor of MessageBuffer (head and tail nodes); the instrumentation init runs
     * from this constructor, so it must match exactly.
     */
    private static final String MESSAGE_BUFFER_INIT_TYPES = "Lakka/util/MessageBuffer$Node;Lakka/util/MessageBuffer$Node;";

    private static final String INSTRUMENTATION_FIELD = "cnmInstrumentation";
    private static final String INSTRUMENTATION_TYPE = "Lcinnamon/instrument/akka/ActorInstrumentation;";
    /**
     * The context field is typed as plain Object, so any value can be stored in it.
     */
    private static final String CONTEXT_FIELD = "cnmContext";
    private static final String OBJECT_TYPE = "Ljava/lang/Object;";

    /**
     * Method name plus exact JVM descriptor; a signature that does not match this string is not
     * selected for wrapping.
     */
    private static final String APPEND_METHOD = "append(Ljava/lang/Object;Lakka/actor/ActorRef;)Lakka/util/MessageBuffer;";
    private static final String FOREACH_METHOD = "foreach(Lscala/Function2;)V";
    /**
     * apply on Node takes the same Function2 parameter type as foreach on the buffer.
     */
    private static final String APPLY_METHOD = "apply(Lscala/Function2;)V";

    /**
     * Initializer name with a no-argument, void descriptor; it is handed to addScalaFinalVars
     * together with the constructor descriptor above.
     */
    private static final String INITIALIZE_INSTRUMENTATION = "cnmInitializeInstrumentation()V";

    /**
     * The buffer's final vars are added before append and foreach are wrapped. Node fields get
     * default (package) access and the true flag, and apply is wrapped after them.
     */
    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) ->
                    builder
                            .transform(MESSAGE_BUFFER,
                                    Helpers.addScalaFinalVars(
                                            data,
                                            MESSAGE_BUFFER,
                                            MESSAGE_BUFFER_INIT_TYPES,
                                            INITIALIZE_INSTRUMENTATION,
                                            INSTRUMENTATION_FIELD,
                                            INSTRUMENTATION_TYPE,
                                            INSTRUMENTATION_FIELD,
                                            INSTRUMENTATION_TYPE)
                                            .andThen(Helpers.wrapMethods(data, MESSAGE_BUFFER, APPEND_METHOD, FOREACH_METHOD)))
                            .transform(NODE,
                                    Helpers.addScalaVarFieldsAndMethods(data, NODE, true, Helpers.Access.DEFAULT,
                                            INSTRUMENTATION_FIELD,
                                            INSTRUMENTATION_TYPE,
                                            CONTEXT_FIELD,
                                            OBJECT_TYPE)
                                            .andThen(Helpers.wrapMethods(data, NODE, APPLY_METHOD))
                            );

}
