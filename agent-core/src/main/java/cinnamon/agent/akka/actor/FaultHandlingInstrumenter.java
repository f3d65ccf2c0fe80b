/*
 * Inserts two calls from InstrumentedFaultHandling into Akka's FaultHandling trait code. One goes
 * into finishTerminate before clearActorFields is called. The other goes into handleInvokeFailure
 * after Children.suspendChildren. Names are resolved through Trait objects built for the running
 * Scala version. This lets the transforms find the trait implementation class and the method
 * names, which differ between Scala versions.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.core.scala.Trait;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;

public class FaultHandlingInstrumenter {

    private static final String ACTOR_CELL = "akka/actor/ActorCell";
    /*
    Akka FaultHandling instrumentation
    ---------------------------------------
    * ActorStopped
      - callActorStopped is inserted in finishTerminate right before the call to clearActorFields.
    * Failure
      - callEventActorFailure is inserted in handleInvokeFailure right after the call to Children.suspendChildren
     */


    public static final TransformerAdder<AkkaInstrumenterData> instance =
            (builder, data) -> {
                final Version scalaVersion = data.getScalaVersion();
                // ActorCell is passed alongside each trait name, so the method and self-call names
                // this Trait gives are the ones seen from ActorCell.
                final Trait faultHandling = new Trait(scalaVersion, "akka/actor/dungeon/FaultHandling", ACTOR_CELL);
                final Trait instrumentedFaultHandling =
                        new Trait(scalaVersion, "akka/actor/dungeon/InstrumentedFaultHandling", ACTOR_CELL);
                // Children is used only to learn which class owns the suspendChildren call.
                // getSelfCallTargetClassName resolves this relative to faultHandling, so the
                // AfterCallInsertionPoint matches the call owner actually present in
                // handleInvokeFailure.
                final Trait children = new Trait(scalaVersion, "akka/actor/dungeon/Children", ACTOR_CELL);

                // Both insertions are made in the FaultHandling implementation class and chained
                // with andThen. finishTerminate is looked up with getPublicToPrivateMethod and no
                // descriptor, while handleInvokeFailure is given its Iterable and Throwable
                // arguments and a void result. The inserted callEventActorFailure declares the
                // same arguments, so it can take the handler's values.
                return builder.transform(faultHandling.getImplementationName(),
                        new CodeInsertingTransformer(
                                data,
                                faultHandling.getPublicToPrivateMethod("finishTerminate"),
                                new CodeInsertingTransformer.BeforeCallInsertionPoint(
                                        ACTOR_CELL,
                                        "clearActorFields(Lakka/actor/Actor;Z)V"
                                ),
                                instrumentedFaultHandling.getImplementationName(),
                                instrumentedFaultHandling.getMethod("callActorStopped")
                        )
                                .andThen(
                                        new CodeInsertingTransformer(
                                                data,
                                                faultHandling.getMethod("handleInvokeFailure", "Lscala/collection/immutable/Iterable;Ljava/lang/Throwable;", "V"),
                                                new CodeInsertingTransformer.AfterCallInsertionPoint(
                                                        faultHandling.getSelfCallTargetClassName(children),
                                                        "suspendChildren(Lscala/collection/immutable/Set;)V"
                                                ),
                                                instrumentedFaultHandling.getImplementationName(),
                                                instrumentedFaultHandling.getMethod("callEventActorFailure", "Lscala/collection/immutable/Iterable;Ljava/lang/Throwable;", "V")
                                        )
                                )
                );
            }
            ;

}
