/*
 * Adds a context slot named cnmContext, typed Object so any value fits, to Akka system messages.
 * The SystemMessage trait gets Scala-style accessor and mutator methods, and each listed concrete
 * message class gets the backing var taken from InstrumentedSystemMessage. Every step is
 * registered on the same builder, which the lambda returns.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Arrays;
import java.util.List;

/**
 * Instruments {@link akka.dispatch.sysmsg.SystemMessage} and implementations.
 */
public class SystemMessageInstrumenter {

    private static final String SYSTEM_MESSAGE = "akka/dispatch/sysmsg/SystemMessage";
    private static final String INSTRUMENTED_SYSTEM_MESSAGE = "akka/dispatch/sysmsg/InstrumentedSystemMessage";
    /**
     * Only these concrete classes receive the var; NoMessage$ is the class of a Scala singleton
     * object, hence the trailing dollar sign.
     */
    private static final List<String> SYSTEM_MESSAGE_CLASSES = Arrays.asList(
            "akka/dispatch/sysmsg/Create",
            "akka/dispatch/sysmsg/Recreate",
            "akka/dispatch/sysmsg/Suspend",
            "akka/dispatch/sysmsg/Resume",
            "akka/dispatch/sysmsg/Terminate",
            "akka/dispatch/sysmsg/Supervise",
            "akka/dispatch/sysmsg/Watch",
            "akka/dispatch/sysmsg/Unwatch",
            "akka/dispatch/sysmsg/Failed",
            "akka/dispatch/sysmsg/DeathWatchNotification",
            "akka/dispatch/sysmsg/NoMessage$"
    );
    private static final String CONTEXT_FIELD = "cnmContext";
    private static final String OBJECT_TYPE = "Ljava/lang/Object;";

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {
        builder.transform(
                SYSTEM_MESSAGE,
                Helpers.addScalaAccessorsAndMutators(data, SYSTEM_MESSAGE, CONTEXT_FIELD, OBJECT_TYPE)
        );

        // One transformer is registered per class name, each built with the same var name and type
        // as the accessors added to the trait above.
        for(String s: SYSTEM_MESSAGE_CLASSES) {
            builder.transform(
                    s,
                    Helpers.addScalaVars(data, INSTRUMENTED_SYSTEM_MESSAGE, CONTEXT_FIELD, OBJECT_TYPE)
            );
        }

        return builder;
    };
}
