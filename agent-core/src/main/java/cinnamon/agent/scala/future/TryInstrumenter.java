/*
 * Registers one transformation on scala/util/Try that adds a private volatile Object field and
 * then five methods named by their JVM descriptors, with the instrumenter data passed to both
 * steps.
 */
package cinnamon.agent.scala.future;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;

/**
 * Adds a context field and helper methods to scala.util.Try so a context can travel with a result.
 */
public class TryInstrumenter {

  /**
   * Uses the internal slash-separated class name.
   */
  private static final String TRY_CLASS = "scala/util/Try";
  private static final String CONTEXT_FIELD = "cnmContext";
  private static final String GET_CONTEXT_METHOD = "cnmGetContext()Ljava/lang/Object;";
  /**
   * Each method string is a name plus JVM descriptor, so this one takes an Object and returns a
   * Try.
   */
  private static final String SET_CONTEXT_METHOD = "cnmSetContext(Ljava/lang/Object;)Lscala/util/Try;";
  private static final String COPY_WITH_CONTEXT_METHOD = "cnmCopyWithContext(Ljava/lang/Object;)Lscala/util/Try;";

  /**
   * Both completion hooks take a scala.concurrent.Future and return a Try.
   */
  private static final String FUTURE_COMPLETING_METHOD = "cnmFutureCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";
  private static final String FUTURE_CREATED_AND_COMPLETING_METHOD = "cnmFutureCreatedAndCompleting(Lscala/concurrent/Future;)Lscala/util/Try;";

  /**
   * The andThen chain adds the field before the methods.
   */
  public static final TransformerAdder<ScalaFutureInstrumenter.ScalaFutureInstrumenterData> instance =
      (builder, data) -> builder.transform(TRY_CLASS, Helpers.addFields(data, TRY_CLASS, Helpers.Access.PRIVATE_VOLATILE, CONTEXT_FIELD, Helpers.OBJECT_TYPE)
        .andThen(Helpers.addMethods(data, GET_CONTEXT_METHOD, SET_CONTEXT_METHOD,
          COPY_WITH_CONTEXT_METHOD,
          FUTURE_COMPLETING_METHOD,
          FUTURE_CREATED_AND_COMPLETING_METHOD
        ))
      );
}
