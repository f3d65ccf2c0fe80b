package akka.persistence.query;

import cinnamon.instrument.lagom.projection.LagomProjectionInstrumentation;

/**
 * Compile-only view of akka-persistence-query's Offset with the member that the agent adds to it
 * (the lagom16x-projection-213-spi-impl template akka.persistence.query.Offset), so that the SPI can call it. Found
 * through the source path only; not compiled into the jar.
 */
public abstract class Offset {

    public abstract LagomProjectionInstrumentation getInstrumentation();
}
