/*
 * Instruments Akka HTTP's FastFuture helpers. The fulfilled and error future classes each get
 * cnmContext and cnmInitializeContext, a replaced value() and a wrapped onComplete and transform.
 * The FastFuture object gets a replaced transformWith extension and an added
 * strictTransformWithContext$1 method. Only the transformWith name varies, and it is chosen from
 * the Scala version in the instrumenter data.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

public class FastFutureInstrumenter {
    private static final String FAST_FUTURE_OBJECT = "akka/http/scaladsl/util/FastFuture$";
    private static final String FULFILLED_FUTURE = "akka/http/scaladsl/util/FastFuture$FulfilledFuture";
    private static final String ERROR_FUTURE = "akka/http/scaladsl/util/FastFuture$ErrorFuture";
    private static final String CONTEXT_FIELD = "cnmContext";
    private static final String INITIALIZE_CONTEXT = "cnmInitializeContext()V";
    private static final String OBJECT = "Ljava/lang/Object;";
    private static final String THROWABLE = "Ljava/lang/Throwable;";
    private static final String FUNCTION1 = "Lscala/Function1;";
    private static final String OPTION = "Lscala/Option;";
    private static final String FUTURE = "Lscala/concurrent/Future;";
    private static final String EXECUTION_CONTEXT = "Lscala/concurrent/ExecutionContext;";
    private static final String VALUE = "value()Lscala/Option;";
    private static final String ON_COMPLETE = "onComplete(Lscala/Function1;Lscala/concurrent/ExecutionContext;)V";
    private static final String TRANSFORM = "transform(Lscala/Function1;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";
    private static final String TRANSFORM_WITH_DESC = "(Lscala/concurrent/Future;Lscala/Function1;Lscala/Function1;Lscala/concurrent/ExecutionContext;)Lscala/concurrent/Future;";
    /**
     * Both names share one descriptor: a Future, two Function1 values and an ExecutionContext,
     * returning a Future. They differ only in the extension suffix.
     */
    private static final String TRANSFORM_WITH = "transformWith$extension1" + TRANSFORM_WITH_DESC;
    private static final String TRANSFORM_WITH_213 = "transformWith$extension" + TRANSFORM_WITH_DESC;
    private static final String STRICT_TRANSFORM =
            "strictTransformWithContext$1(Ljava/lang/Object;Lscala/Function1;Ljava/lang/Object;Lscala/concurrent/Future;)Lscala/concurrent/Future;";

    public static final TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> {
        // A Scala version below SCALA_2_13 uses transformWith$extension1; any version from
        // SCALA_2_13 on uses transformWith$extension.
        String transformWithSignature = (data.getScalaVersion().compareTo(ScalaVersions.SCALA_2_13) < 0) ?
                TRANSFORM_WITH : TRANSFORM_WITH_213;

        // The andThen steps run in order on the same class. First cnmContext and
        // cnmInitializeContext()V are added, then value() is replaced, and then onComplete and
        // transform are wrapped. The two future classes differ only in passing Object or Throwable
        // as the second addScalaFinalVars argument.
        return builder.transform(FULFILLED_FUTURE,
                              Helpers.addScalaFinalVars(data, FULFILLED_FUTURE, OBJECT, INITIALIZE_CONTEXT, CONTEXT_FIELD, OBJECT)
                              .andThen(Helpers.replaceMethod(data, VALUE))
                              .andThen(Helpers.wrapMethods(data, FULFILLED_FUTURE, ON_COMPLETE, TRANSFORM)))
                      .transform(ERROR_FUTURE,
                              Helpers.addScalaFinalVars(data, ERROR_FUTURE, THROWABLE, INITIALIZE_CONTEXT, CONTEXT_FIELD, OBJECT)
                              .andThen(Helpers.replaceMethod(data, VALUE))
                              .andThen(Helpers.wrapMethods(data, ERROR_FUTURE, ON_COMPLETE, TRANSFORM)))
                      .transform(FAST_FUTURE_OBJECT,
                                 Helpers.replaceMethod(data, transformWithSignature)
                                       .andThen(Helpers.addMethod(data, STRICT_TRANSFORM)));
    };
}
