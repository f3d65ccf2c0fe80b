/*
 * Checks how configuredInstrumentations and createFor turn the system property into one
 * instrumentation. No names, or only unusable ones, give a disabled result. A single enabled one
 * is returned as is, and two are wrapped in an ensemble whose accessByClass finds both the
 * ensemble and its members. Enabled and Disabled are nested public classes with a static create(),
 * so their binary names can go into the property.
 */
package cinnamon.instrument.scala.future;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScalaFutureInstrumentationTest {

    public static class Enabled extends EmptyScalaFutureInstrumentation {
        public static ScalaFutureInstrumentation create() {
            return new Enabled();
        }
    }

    /**
     * The empty message makes createInstrumentation drop this class without printing anything.
     */
    public static class Disabled extends EmptyScalaFutureInstrumentation {
        public static ScalaFutureInstrumentation create() throws DisabledException {
            throw new DisabledException("");
        }
    }

    /**
     * Sets the property only for this call and clears it in finally, so one case cannot leak into
     * the next.
     */
    private static ScalaFutureInstrumentation createFrom(String names) {
        System.setProperty(ScalaFutureInstrumentation.INSTRUMENTATIONS_PROPERTY, names);
        try {
            return ScalaFutureInstrumentation.createFor(
                ScalaFutureInstrumentation.configuredInstrumentations(ScalaFutureInstrumentation.INSTRUMENTATIONS_PROPERTY));
        } finally {
            System.clearProperty(ScalaFutureInstrumentation.INSTRUMENTATIONS_PROPERTY);
        }
    }

    @Test
    void createKeepsTheEnabledInstrumentationsAndEnsemblesSeveral() {
        String enabled = Enabled.class.getName();
        String disabled = Disabled.class.getName();
        assertFalse(createFrom("").enabled());
        // An unloadable class name is reported and skipped just like the disabled one; with none
        // left, NoScalaFutureInstrumentation reports enabled false.
        assertFalse(createFrom(disabled + ",no.such.Instrumentation").enabled());
        // The space after the comma is trimmed away and the disabled entry is dropped, leaving
        // Enabled on its own rather than in an ensemble.
        assertTrue(createFrom(disabled + ", " + enabled) instanceof Enabled);
        ScalaFutureInstrumentation ensemble = createFrom(enabled + "," + enabled);
        assertTrue(ensemble instanceof ScalaFutureEnsemble);
        // The ensemble itself is an instance of ScalaFutureInstrumentation, so it is returned
        // before any member is asked.
        assertSame(ensemble, ensemble.accessByClass(ScalaFutureInstrumentation.class));
        assertTrue(ensemble.accessByClass(Enabled.class) instanceof Enabled);
    }
}
