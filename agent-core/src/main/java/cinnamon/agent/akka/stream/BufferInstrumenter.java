/*
 * Registers one transformation on the Buffer companion object that replaces its apply(int, int)
 * factory while keeping the original method, and adds InstrumentedBuffer and its Element class
 * alongside it.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.stream.AkkaStreamInstrumenter.AkkaStreamInstrumenterData;
import cinnamon.agent.core.util.TransformerAdder;

import static cinnamon.agent.core.util.Helpers.addClasses;
import static cinnamon.agent.core.util.Helpers.replaceMethodAndKeepOriginal;

public class BufferInstrumenter {

  //Strings
  ///////////////

  private static final String BUFFER_OBJECT = "akka/stream/impl/Buffer$";

  /**
   * Two int parameters and a Buffer result; only this exact overload is replaced.
   */
  private static final String APPLY = "apply(II)Lakka/stream/impl/Buffer;";

  private static final String INSTRUMENTED_BUFFER = "akka/stream/impl/InstrumentedBuffer";
  private static final String INSTRUMENTED_BUFFER_ELEMENT = "akka/stream/impl/InstrumentedBuffer$Element";

  //Instrumentation
  ///////////////

  public static final TransformerAdder<AkkaStreamInstrumenterData> instance = (builder, data) -> builder.transform(BUFFER_OBJECT,
      replaceMethodAndKeepOriginal(data, APPLY)
          .andThen(addClasses(data, INSTRUMENTED_BUFFER, INSTRUMENTED_BUFFER_ELEMENT))
  );

}
