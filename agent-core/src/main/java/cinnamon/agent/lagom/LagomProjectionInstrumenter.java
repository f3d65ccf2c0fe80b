/*
 * Registers Lagom projection instrumentation as one LagomTransformerFilter over four class-name
 * prefixes, with three TransformerAdders applied in list order. The filter checks Akka's Offset
 * for getInstrumentation and uses the projection SPI variant. That variant means the SPI jar
 * lagom-projection-spi.jar and a minimum of Lagom 1.6.2. It runs no extra Lagom class check.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.lagom.akka.persistence.query.OffsetInstrumenter;
import cinnamon.agent.lagom.broker.kafka.LagomProjectionSpiInstrumenter;
import cinnamon.agent.lagom.internal.javadsl.persistence.JavadslOffsetAdapterInstrumenter;

import java.util.Arrays;
import java.util.List;

public final class LagomProjectionInstrumenter {

  /**
   * Internal class names whose bytes the filter copies from the SPI jar into the shared resources
   * before any transformer is added.
   */
  private static String[] instrumentationClasses = new String[]{
      "cinnamon/instrument/lagom/projection/LagomProjectionInstrumentation",
      "cinnamon/instrument/lagom/projection/EmptyLagomProjectionInstrumentation",
      "cinnamon/instrument/lagom/projection/LagomProjectionEnsemble",
      "cinnamon/instrument/lagom/projection/LagomProjectionInstrumentation$DisabledException",
      "cinnamon/instrument/lagom/projection/NoLagomProjectionInstrumentation",
      "com/calvotor/lagom/internal/spi/projection/common/InstrumentedOffset"
  };
  public static final String LAGOM_PREFIX                   = "com/calvotor/lagom/";

  public static final String AKKA_PERSISTENCE_PREFIX        = "akka/persistence/query/";

  public static final String AKKA_ACTOR_PREFIX              = "akka/actor/";
  public static final String LAGOM_PERSISTENCE_JAVADSL_PREFIX =
          "com/calvotor/lagom/javadsl/persistence";

  // Class name prefixes the projection filter is applied to
  public static final List<String> PREFIXES = Arrays.asList(
      LAGOM_PREFIX,
      AKKA_PERSISTENCE_PREFIX,
      AKKA_ACTOR_PREFIX,
      LAGOM_PERSISTENCE_JAVADSL_PREFIX
  );

  /**
   * The adder list is built when the filter is registered.
   */
  public static final TransformerFilterAdder instance = (builder) -> {
    final List<TransformerAdder<LagomInstrumenterData>> transformerAdders =
        Arrays.asList(
            OffsetInstrumenter.instance,
            LagomProjectionSpiInstrumenter.instance,
            JavadslOffsetAdapterInstrumenter.instance
        );

    return builder.filterStartsWith(PREFIXES,
        new LagomTransformerFilter(
            "Lagom Projection",
            "lagom-projection",
            AKKA_PERSISTENCE_PREFIX + "Offset",
            "getInstrumentation()Lcinnamon/instrument/lagom/projection/LagomProjectionInstrumentation;",
            "projection",
            null,
            transformerAdders,
            Arrays.asList(instrumentationClasses)
        )
    );
  };

}
