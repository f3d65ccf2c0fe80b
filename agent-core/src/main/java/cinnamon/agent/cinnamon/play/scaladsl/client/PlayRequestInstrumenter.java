/*
 * Registers a transformation of the Play client Request$ object class. It first adds the
 * AhcWSClient instrumentation classes, then the ClientContext classes gathered by prefix, then
 * replaces setName, clearName and currentName. The andThen chain fixes that order.
 */
package cinnamon.agent.cinnamon.play.scaladsl.client;

import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.libs.ws.ahc.AhcWSClientInstrumenter;

import java.util.Collections;

/**
 * Instruments com.calvotor.cinnamon.play.scaladsl.client.Request$ by adding the classes from
 * AhcWSClientInstrumenter.AhcWSClientInstrumenterClasses and the play/instrument/ClientContext classes,
 * and replacing *Name methods.
 */
public class PlayRequestInstrumenter {
    /**
     * This is the internal JVM name, with the trailing $ selecting the Scala object's class.
     */
    private static final String REQUEST_OBJECT =
            "com/calvotor/cinnamon/play/scaladsl/client/Request$";
    /**
     * This is a name prefix, not a single class. Every class the loader returns for it is added.
     */
    private static final String CLIENT_CONTEXT_CLASS_PREFIX =
            "play/instrument/ClientContext";

    /**
     * The method descriptors match the akka.http Request$ instrumenter, so both object classes
     * expose the same name methods.
     */
    public static final TransformerAdder<ClassBytesLoader> instance = (builder, classBytesLoader) ->
            builder.transform(
                    REQUEST_OBJECT,
                    new ClassAddingTransformer(classBytesLoader, AhcWSClientInstrumenter.AhcWSClientInstrumenterClasses)
                            .andThen(addClientContextClasses(classBytesLoader))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "setName(Ljava/lang/String;)V"))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "clearName()V"))
                            .andThen(Helpers.replaceMethod(classBytesLoader, "currentName()Ljava/lang/String;")));

    /**
     * Builds a fresh ClassAddingTransformer on each call. The class list comes from the loader at
     * that moment, and the third argument is always an empty list.
     */
    public static ClassAddingTransformer addClientContextClasses(ClassBytesLoader classBytesLoader) {
        return new ClassAddingTransformer(
                classBytesLoader,
                classBytesLoader.getClassesStartingWith(CLIENT_CONTEXT_CLASS_PREFIX),
                Collections.emptyList());
    }
}
