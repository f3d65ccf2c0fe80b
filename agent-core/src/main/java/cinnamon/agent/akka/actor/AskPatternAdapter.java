/*
 * Backports onto older Akka releases the ask-pattern hooks that AskPatternInstrumenter needs, and
 * registers nothing for newer ones. For an old release, internalAsk on the AskableActorRef and
 * ExplicitlyAskableActorRef implementation classes is swapped for the agent's version. The
 * Promise.tryComplete call in PromiseActorRef's timeout callback is redirected to
 * PromiseActorRefInterceptors, which also receives the promise, ref and timeout. PromiseActorRef
 * gains ask, onComplete and onTimeout, and its $bang is replaced. The Akka version picks the
 * internalAsk body; the Scala version picks which compiled form of the callback is rewritten.
 */
package cinnamon.agent.akka.actor;

import cinnamon.agent.akka.AkkaInstrumenterData;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.AnyVal;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.Helpers.Insn;
import cinnamon.agent.core.util.Helpers.VarInsn;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

import static cinnamon.agent.core.util.Helpers.FieldInsn.getfield;
import static cinnamon.agent.core.util.Helpers.VarInsn.aload;
import static cinnamon.agent.core.util.Helpers.addClass;
import static cinnamon.agent.core.util.Helpers.addMethods;
import static cinnamon.agent.core.util.Helpers.redirectCallStatically;
import static cinnamon.agent.core.util.Helpers.replaceMethod;

/**
 * Adds the changes to the ask pattern and PromiseActorRef that {@link AskPatternInstrumenter} depends on,
 * for Akka versions up to 2.5.31 and for 2.6.x versions up to 2.6.5, which do not include them already.
 */
public class AskPatternAdapter {

    private static final Logger LOG = CoreAgent.getLog(AskPatternAdapter.class.getSimpleName());

    public static final String PROMISE_ACTOR_REF = "akka/pattern/PromiseActorRef";
    /**
     * The trailing $ is the Scala naming for the companion object class of PromiseActorRef.
     */
    public static final String PROMISE_ACTOR_REF_OBJ = "akka/pattern/PromiseActorRef$";
    private static final Version AKKA_25_OLD_SPI = new Version("2.5.31");
    private static final Version AKKA_26_OLD_SPI = new Version("2.6.5");

    /**
     * Applies the tryComplete redirection suited to how the Scala compiler emitted the timeout
     * callback; both implementations push the same three extra values in the same order.
     */
    private interface OnTimeoutAdder {
        String PROMISE_ACTOR_REF_INTERCEPTORS = "cinnamon/instrument/akka/pattern/PromiseActorRefInterceptors";

        /**
         * Scala versions below 2.12 get the anonymous-class form; 2.12 and later, where compareTo
         * is not negative, get the static lambda-method form.
         */
        static OnTimeoutAdder select(AkkaInstrumenterData data) {
            if (data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_12) < 0) {
                return new OnTimeoutAdder211(data);
            } else {
                return new OnTimeoutAdder21x(data);
            }
        }
        TransformerBuilder apply(TransformerBuilder builder);
    }

    private static class OnTimeoutAdder21x implements OnTimeoutAdder {
        final AkkaInstrumenterData data;

        public OnTimeoutAdder21x(AkkaInstrumenterData data) {
            this.data = data;
        }

        @Override
        public TransformerBuilder apply(TransformerBuilder builder) {
            // The target is static with parameters (Promise, ActorRef, PromiseActorRef, Function1,
            // Object, Timeout), so slots 0 to 5 hold them in order, one slot per reference.
            // Loading 0, 2 and 5 pushes the Promise, PromiseActorRef and Timeout that the
            // interceptor's tryComplete takes after the Try.
            VarInsn[] insns = new VarInsn[]{
                    aload(0),
                    aload(2),
                    aload(5)
            };
            return builder.transform(
                    PROMISE_ACTOR_REF_OBJ,
                    redirectCallStatically(
                            data,
                            PROMISE_ACTOR_REF_OBJ,
                            "$anonfun$apply$1(Lscala/concurrent/Promise;Lakka/actor/ActorRef;Lakka/pattern/PromiseActorRef;Lscala/Function1;Ljava/lang/Object;Lakka/util/Timeout;)V",
                            "scala/concurrent/Promise",
                            "tryComplete(Lscala/util/Try;)Z",
                            insns,
                            PROMISE_ACTOR_REF_INTERCEPTORS,
                            "tryComplete(Lscala/util/Try;Lscala/concurrent/Promise;Lakka/pattern/PromiseActorRef;Lakka/util/Timeout;)Z"
                    ).andThen(
                            addClass(
                                    data,
                                    PROMISE_ACTOR_REF_INTERCEPTORS
                            )
                    )
            );
        }
    }

    private static class OnTimeoutAdder211 implements OnTimeoutAdder {
        final AkkaInstrumenterData data;

        public OnTimeoutAdder211(AkkaInstrumenterData data) {
            this.data = data;
        }

        @Override
        public TransformerBuilder apply(TransformerBuilder builder) {
            // Here the callback is an instance method of an anonymous class, so the same three
            // values come from its fields result$1, a$1 and timeout$1, each read after loading
            // this from slot 0.
            Insn[] insns = new Insn[]{
                    aload(0),
                    getfield("akka/pattern/PromiseActorRef$$anonfun$1", "result$1", "Lscala/concurrent/Promise;"),
                    aload(0),
                    getfield("akka/pattern/PromiseActorRef$$anonfun$1", "a$1", "Lakka/pattern/PromiseActorRef;"),
                    aload(0),
                    getfield("akka/pattern/PromiseActorRef$$anonfun$1", "timeout$1", "Lakka/util/Timeout;")
            };
            return builder.transform(
                    "akka/pattern/PromiseActorRef$$anonfun$1",
                    redirectCallStatically(
                            data,
                            "akka/pattern/PromiseActorRef$$anonfun$1",
                            "apply$mcV$sp()V",
                            "scala/concurrent/Promise",
                            "tryComplete(Lscala/util/Try;)Z",
                            insns,
                            PROMISE_ACTOR_REF_INTERCEPTORS,
                            "tryComplete(Lscala/util/Try;Lscala/concurrent/Promise;Lakka/pattern/PromiseActorRef;Lakka/util/Timeout;)Z"
                    ).andThen(
                            addClass(
                                    data,
                                    PROMISE_ACTOR_REF_INTERCEPTORS
                            )
                    )
            );
        }
    }

    public static final TransformerAdder<AkkaInstrumenterData> instance = (builder, data) -> {

        Version version = data.getVersion();
        // && binds tighter than ||, so this reads: at most 2.5.31, or above AKKA_26_VERSION and at
        // most 2.6.5. For example 2.5.20 passes the first test and gets the adapter, while 2.6.10
        // fails both and is skipped.
        boolean isOldSpiVersion =
                version.compareTo(AKKA_25_OLD_SPI) <= 0 ||
                version.compareTo(AKKA_26_OLD_SPI) <= 0 && version.compareTo(AkkaVersions.AKKA_26_VERSION) > 0;

        // The builder is returned as given, so no transform is registered for releases outside the
        // ranges above.
        if (!isOldSpiVersion) {
            LOG.debug(() -> "Skipping AskPattern adapter because necessary changes are already included in Akka " + version);
            return builder;
        } else {
            LOG.debug(() -> "Adding AskPattern adapter required for the AskPattern instrumentation for Akka " + version);
        }

        Version scalaVersion = data.getScalaVersion();
        OnTimeoutAdder adder = OnTimeoutAdder.select(data);

        // Releases from 2.5.21 up take the agent's internalAsk and older ones take
        // internalAsk2520, but either way it replaces the method named internalAsk in Akka's
        // class.
        String internalAskMethod = version.isAtLeast(AkkaVersions.AKKA_2521_VERSION) ? "internalAsk" : "internalAsk2520";

        // Built from the Scala version so getImplementationName and getMethod can name the
        // compiled class and method for that version.
        AnyVal askableActorRef = new AnyVal(scalaVersion, "akka/pattern/AskableActorRef");
        AnyVal explicitlyAskableActorRef = new AnyVal(scalaVersion, "akka/pattern/ExplicitlyAskableActorRef");

        // Transforms are registered in order: the two internalAsk replacements, then the
        // tryComplete redirection chosen above, which also adds PromiseActorRefInterceptors, then
        // the PromiseActorRef methods. $bang is the compiled name of the ! method.
        return builder.transform(
                askableActorRef.getImplementationName(),
                    replaceMethod(
                            data,
                            askableActorRef.getMethod(
                                    "internalAsk",
                                    "Lakka/actor/ActorRef;Ljava/lang/Object;Lakka/util/Timeout;Lakka/actor/ActorRef;",
                                    "Lscala/concurrent/Future;"
                            ),
                            askableActorRef.getImplementationName(),
                            askableActorRef.getMethod(
                                    internalAskMethod,
                                    "Lakka/actor/ActorRef;Ljava/lang/Object;Lakka/util/Timeout;Lakka/actor/ActorRef;",
                                    "Lscala/concurrent/Future;"
                            )
                    )
        ).transform(
                explicitlyAskableActorRef.getImplementationName(),
                    replaceMethod(
                            data,
                            explicitlyAskableActorRef.getMethod(
                                    "internalAsk",
                                    "Lakka/actor/ActorRef;Lscala/Function1;Lakka/util/Timeout;Lakka/actor/ActorRef;",
                                    "Lscala/concurrent/Future;"
                            ),
                            explicitlyAskableActorRef.getImplementationName(),
                            explicitlyAskableActorRef.getMethod(
                                    internalAskMethod,
                                    "Lakka/actor/ActorRef;Lscala/Function1;Lakka/util/Timeout;Lakka/actor/ActorRef;",
                                    "Lscala/concurrent/Future;"
                            )
                    )
        ).transform(
                adder::apply
        ).transform(
                PROMISE_ACTOR_REF,
                    addMethods(
                            data,
                            "ask(Lakka/actor/ActorRef;Ljava/lang/Object;Lakka/util/Timeout;)Lscala/concurrent/Future;",
                            "onComplete(Ljava/lang/Object;Z)V",
                            "onTimeout(Lakka/util/Timeout;)V"
                    ).andThen(
                            replaceMethod(
                                    data,
                                    "$bang(Ljava/lang/Object;Lakka/actor/ActorRef;)V"
                            ))
        );
    };
}
