/*
 * Checks that selectFor picks an implementation jar from the Lagom version, the Scala version and
 * a module name, or returns null when the combination is out of range. Per these cases, the
 * projection module needs Lagom 1.6.2, the javadsl persistence module needs Lagom 1.5, Scala 2.13
 * needs Lagom 1.6, and Lagom 1.6 with Scala 2.11 gets nothing.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.util.Version;
import org.junit.jupiter.api.Test;

import static cinnamon.agent.lagom.LagomInstrumenterData.selectFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LagomInstrumenterDataTest {
    @Test
    void theProjectionNeedsLagom1_6_2AndTheDslUnwrappersLagom1_5() {
        final LagomInstrumenterData projection = selectFor(new Version("1.6.5"), new Version("2.13.18"), "projection");
        assertEquals("ClassBytesLoader([lagom16x-projection-213-spi-impl.jar])", projection.toString());
        // The SPI jar differs from the implementation jar and has no Lagom or Scala version in its
        // name.
        assertEquals("lagom-projection-spi.jar", projection.getSPIJarName());
        assertNull(selectFor(new Version("1.6.1"), new Version("2.13.18"), "projection"));
        assertEquals("ClassBytesLoader([lagom1x-javadsl-persistence-212-spi-impl.jar])",
            selectFor(new Version("1.5.0"), new Version("2.12.10"), "javadsl-persistence").toString());
        // Lagom 1.4.0 is below the 1.5 the javadsl persistence module needs.
        assertNull(selectFor(new Version("1.4.0"), new Version("2.12.10"), "javadsl-persistence"));
    }

    @Test
    void scala2_13NeedsLagom1_6AndLagom1_6NeedsScala2_12() {
        assertEquals("ClassBytesLoader([lagom16x-scaladsl-persistence-213-spi-impl.jar])",
            selectFor(new Version("1.6.0"), new Version("2.13.1"), "scaladsl-persistence").toString());
        assertNull(selectFor(new Version("1.5.4"), new Version("2.13.1"), "scaladsl-persistence"));
        assertNull(selectFor(new Version("1.6.5"), new Version("2.11.12"), "scaladsl-persistence"));
    }
}
