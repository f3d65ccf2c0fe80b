package cinnamon.instrument.java.future;

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the global JavaFutureInstrumentation from the class names in the system property
 * "java.future.instrumentations". It is copied into the class loader of the Scala library,
 * which also loads the application's instrumentations, while the Java-future SPI itself lives on
 * the bootstrap class path; scala.concurrent.impl.Promise$ calls it when it is initialized.
 */
public final class InitializeJavaFutureInstrumentation {

    public static final String INSTRUMENTATIONS_PROPERTY = "java.future.instrumentations";

    private InitializeJavaFutureInstrumentation() {
    }

    /**
     * Each named class has a static create() method. No enabled instrumentation leaves the global
     * one unset; more than one are wrapped in a JavaFutureEnsemble.
     */
    public static void initialize() {
        List<JavaFutureInstrumentation> instrumentations = new ArrayList<>();
        for (String name : ScalaFutureInstrumentation.configuredInstrumentations(INSTRUMENTATIONS_PROPERTY)) {
            JavaFutureInstrumentation instrumentation = ScalaFutureInstrumentation.createInstrumentation(name, JavaFutureInstrumentation.class);
            if (instrumentation != null && instrumentation.enabled()) {
                instrumentations.add(instrumentation);
            }
        }
        if (instrumentations.size() == 1) {
            JavaFutureInstrumentation.set(instrumentations.get(0));
        } else if (instrumentations.size() > 1) {
            JavaFutureInstrumentation.set(new JavaFutureEnsemble(instrumentations));
        }
    }
}
