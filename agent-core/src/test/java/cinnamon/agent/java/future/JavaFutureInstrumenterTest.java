/*
 * Checks which implementation jar selectFor picks for a Java version string, comparing the
 * returned loader's toString, which names that jar.
 */
package cinnamon.agent.java.future;

import cinnamon.agent.java.future.JavaFutureInstrumenter.JavaFutureInstrumenterData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JavaFutureInstrumenterTest {

    @Test
    void selectsTheImplJarByJavaVersion() {
        assertEquals("ClassBytesLoader([java8-future-spi-impl.jar])", JavaFutureInstrumenterData.selectFor("1.8.0_40").toString());
        assertEquals("ClassBytesLoader([java11-future-spi-impl.jar])", JavaFutureInstrumenterData.selectFor("11.0.2").toString());
        // The test expects null for Java 8 update 31, for 9 and for 17.0.15, so only the 8 and 11
        // versions tried here map to a jar.
        assertNull(JavaFutureInstrumenterData.selectFor("1.8.0_31"));
        assertNull(JavaFutureInstrumenterData.selectFor("9"));
        assertNull(JavaFutureInstrumenterData.selectFor("17.0.15"));
    }
}
