/*
 * Decides once whether to instrument CompletableFuture, and with which version-specific SPI
 * implementation jar, the first time the filter sees a class under java/util/concurrent. The
 * exported instance first appends the SPI jar to the bootstrap class loader search, then registers
 * JavaFutureTransformerFilter for that prefix. On its first call the filter reads java.version,
 * lets JavaFutureInstrumenterData pick the implementation jar and runs each TransformerAdder
 * against a fresh builder. CompletableFutureInstrumenter dispatches to the Java 8 or Java 11 adder
 * by the same version ranges. Every resulting transformer is preceded by a resource transformer
 * that adds the SPI jar's resources as a fallback.
 */
package cinnamon.agent.java.future;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.java.JavaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public final class JavaFutureInstrumenter {


    /**
     * Carries the chosen implementation jar, handed to ClassBytesLoader, together with the parsed
     * Java version that the adders branch on; instances come from selectFor.
     */
    public static final class JavaFutureInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = CoreAgent.getLog(JavaFutureInstrumenterData.class.getSimpleName());
        private final Version javaVersion;

        public JavaFutureInstrumenterData(String[] jarResources, Version javaVersion) {
            super(jarResources);
            this.javaVersion = javaVersion;
        }

        public String getSPIJarName() {
            return "java-future-spi.jar";
        }

        public Version getJavaVersion() {
            return javaVersion;
        }
        /**
         * Returns null, after a warning, for any version outside the two supported ranges; for
         * example Java 10 is at least 9 but below 11, so it matches neither and nothing is
         * instrumented.
         */
        public static JavaFutureInstrumenterData selectFor(String versionString) {
            Version javaVersion = Version.ofJava(versionString);
            JavaFutureInstrumenterData result = null;
            String[] resourceList = null;

            // Both ranges are half-open: 8u40 up to but excluding 9, and 11 up to but excluding
            // 12.
            if (javaVersion.compareTo(JavaVersions.JAVA_8U40) >= 0 && javaVersion.compareTo(JavaVersions.JAVA_9) < 0) {
                resourceList = new String[] {"java8-future-spi-impl.jar"};
            } else if (javaVersion.compareTo(JavaVersions.JAVA_11) >= 0 && javaVersion.compareTo(JavaVersions.JAVA_12) < 0) {
                resourceList = new String[] {"java11-future-spi-impl.jar"};
            }

            if (resourceList != null) {
                result = new JavaFutureInstrumenterData(resourceList, javaVersion);
            } else {
                LOG.warn("Unsupported Java version " + javaVersion + ". Not instrumenting the Java Future classes!");
            }

            return result;
        }

        /**
         * Instance field initializers run after the super constructor, so getSPIJarName is usable
         * here; the SPI jar is loaded apart from the implementation jars passed to super.
         */
        private Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
        /**
         * Leaves the transformation untouched and only widens the resources, so it can be chained
         * ahead of any other transformer without changing what that transformer does.
         */
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String s, AgentBuilder.Transformation transformation) throws Exception {
                return transformation;
            }

            @Override
            public Resources resources(Resources resources) {
                return resources.fallbackTo(resourcesForSPI);
            }
        };
    }

    public static final class JavaFutureTransformerFilter implements AgentBuilder.TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog(JavaFutureTransformerFilter.class.getSimpleName());

        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<JavaFutureInstrumenterData>> transformerAdders;
        /**
         * Volatile so a decision made on one class-loading thread is seen by the others; the
         * class transformer runs the filter for one thread at a time, so the setup runs once.
         */
        private volatile boolean hasDecided = false;

        public JavaFutureTransformerFilter(String checkClass, String checkMethod,
                                           List<TransformerAdder<JavaFutureInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String typeName) {
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> resultList = AgentBuilder.EMPTY_TRANSFORMER_LIST;

            // After the first decision every later call gets the empty list, so transformers are
            // handed out only once.
            if (hasDecided) return resultList;

            try {
                if (InstrumentationChecker.shouldInstrument("Java Future", checkClass, checkMethod, resources, LOG)) {
                    String versionString = System.getProperty("java.version");
                    CoreAgent.addModuleVersionAndLog("Java Futures", "java", versionString);

                    AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
                    JavaFutureInstrumenterData instrumenterData = JavaFutureInstrumenterData.selectFor(versionString);

                    // When a jar was chosen, the adders run in list order, and then each mapping
                    // is copied so that resourceTransformer runs before the mapping's own
                    // transformer via andThen.
                    if (instrumenterData != null) {
                        LOG.debug("Using " + instrumenterData);
                        for (TransformerAdder<JavaFutureInstrumenterData> adder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                            // Each adder returns the builder to continue with, so the variable is
                            // reassigned rather than mutated in place.
                            builder = adder.addTransformers(builder, instrumenterData);
                        }
                        // add dynamically the resources needed (because of Java version) for matching/transformation
                        resultList = builder.getTransformers().stream()
                            .map(mapping -> new AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>(
                                mapping.name,
                                mapping.value.copy(
                                    instrumenterData.resourceTransformer
                                    .andThen(mapping.value.getTransformer())
                                )
                            ))
                            .collect(Collectors.toList());
                    } else {
                        // Reached only for an unsupported version, so this is a fresh builder with
                        // no adders applied.
                        resultList = builder.getTransformers();
                    }
                }
            } catch (Exception e) {
                // The exception is logged and swallowed; hasDecided is still set below, so a
                // failed setup is not retried.
                LOG.warn("Failed to set up Java Future instrumentation. Not instrumenting the Java Future related classes!", e);
            }

            hasDecided = true;
            return resultList;
        }
    }

    /**
     * Uses the same version ranges as selectFor, so with data from selectFor one of the first two
     * branches applies; otherwise the builder is returned unchanged.
     */
    public static final class CompletableFutureInstrumenter {
        public static final TransformerAdder<JavaFutureInstrumenterData> instance =
            (builder, info) -> {
                Version java = info.getJavaVersion();
                if (java.compareTo(JavaVersions.JAVA_8U40) >= 0 && java.compareTo(JavaVersions.JAVA_9) < 0)
                    return Java8CompletableFutureInstrumenter.instance.addTransformers(builder, info);
                else if (java.compareTo(JavaVersions.JAVA_11) >= 0 && java.compareTo(JavaVersions.JAVA_12) < 0)
                    return Java11CompletableFutureInstrumenter.instance.addTransformers(builder, info);
                else
                    return builder;
            };
    }

    /**
     * java.util.concurrent classes are defined by the bootstrap loader, so the SPI jar must be on
     * its search path for instrumented code there to resolve SPI types; if the jar or the
     * Instrumentation is null, nothing is appended.
     */
    public static void loadJavaFutureClasses() {
        JarFile javaFutureJar = JarJar.loadJar("java-future-spi.jar");
        if (javaFutureJar != null) {
            Instrumentation instrumentation = CoreAgent.instrumentation;
            if (instrumentation != null)
                instrumentation.appendToBootstrapClassLoaderSearch(javaFutureJar);
        }
    }

    /**
     * The jar is appended when the filter is registered, before any matching class can be
     * transformed; the CompletableFuture class and the cnmContext descriptor are the check passed
     * to InstrumentationChecker.
     */
    public static final TransformerFilterAdder instance =
        (builder) -> {
            loadJavaFutureClasses();
            return builder.filterStartsWith("java/util/concurrent",
                new JavaFutureTransformerFilter(
                    "java/util/concurrent/CompletableFuture",
                    "cnmContext()Ljava/lang/Object;",
                    Arrays.asList(CompletableFutureInstrumenter.instance)
                )
            );
        };
}
