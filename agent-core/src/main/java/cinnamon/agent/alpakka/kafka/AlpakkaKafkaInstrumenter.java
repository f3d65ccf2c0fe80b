/*
 * Sets up Alpakka Kafka instrumentation from the first class under akka/kafka/ or akka/stream/
 * that reaches the filter. The filter checks whether instrumentation applies, reads the Alpakka
 * Kafka and Scala versions, and picks version-specific SPI implementation jars. It then copies the
 * SPI instrumentation classes into the application's resources and collects transformers from the
 * materializer, consumer stage and producer stage adders. Each resulting transformer is composed
 * with a resource transformer that falls back to the SPI jar. Once a decision is reached,
 * hasDecided makes later calls return no transformers; only a missing version leaves it unset.
 */
package cinnamon.agent.alpakka.kafka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder.Mapping;
import cinnamon.agent.core.util.AgentBuilder.Transformation;
import cinnamon.agent.core.util.AgentBuilder.Transformer;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.AgentBuilder.TransformerFilter;
import cinnamon.agent.core.util.AgentBuilder.TransformerMatcher;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.ManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import static cinnamon.agent.alpakka.kafka.AlpakkaKafkaVersions.ALPAKKA_KAFKA_10;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_11;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_12;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_13;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_14;
import static cinnamon.agent.core.util.AgentBuilder.EMPTY_TRANSFORMER_LIST;
import static cinnamon.agent.core.util.InstrumentationChecker.shouldInstrument;

public final class AlpakkaKafkaInstrumenter {
    /**
     * The tag and display name are passed to CoreAgent.addModuleVersionAndLog; MODULE_NAME is also
     * passed to shouldInstrument.
     */
    private static final String MODULE_TAG = "alpakka-kafka";
    public static final String MODULE_NAME = "Alpakka Kafka";

    /**
     * Both prefixes are needed because MaterializerInstrumenter transforms classes under
     * akka/stream/, while the consumer stage classes are under akka/kafka/. The check class and
     * method are BaseSingleSourceLogic and the cnmPush method that ConsumerStageInstrumenter adds
     * to it.
     */
    public static final TransformerFilterAdder instance = builder -> builder.filterStartsWith(
       Arrays.asList("akka/kafka/", "akka/stream/"),
        new AlpakkaKafkaTransformerFilter(
            ConsumerStageInstrumenter.BaseSingleSourceLogic.name,
            ConsumerStageInstrumenter.BaseSingleSourceLogic.cnmPush,
            Arrays.asList(
                MaterializerInstrumenter.instance,
                ConsumerStageInstrumenter.instance,
                ProducerStageInstrumenter.instance
            )
        )
    );

    public static final class AlpakkaKafkaTransformerFilter implements TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog(AlpakkaKafkaTransformerFilter.class.getSimpleName());
        /**
         * The field is volatile, so once one thread has decided, other threads see it and skip the
         * setup. The class transformer runs the filter for one thread at a time.
         */
        private volatile boolean hasDecided = false;
        private final String checkClass;
        private final String checkMethod;
        /**
         * Applied in list order; each adder receives the builder returned by the previous one.
         */
        private final List<TransformerAdder<AlpakkaKafkaInstrumenterData>> transformerAdders;

        /**
         * Manifest lookup for the com.typesafe.akka group, used only when the Version$ class gives
         * no version.
         */
        private final ManifestInfo akkaManifestInfo = new ManifestInfo("com.typesafe.akka");

        public AlpakkaKafkaTransformerFilter(
            String checkClass,
            String checkMethod,
            List<TransformerAdder<AlpakkaKafkaInstrumenterData>> transformerAdders
        ) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        /**
         * Reads the current field of akka/kafka/Version$ from the given resources. If that yields
         * nothing, it tries the akka-stream-kafka entry of the Akka manifest, and the result may
         * still be empty.
         */
        private Optional<Version> getAlpakkaKafkaVersion(Resources resources) {
            var version = new VersionReader("akka/kafka/Version$.class", "current").readFrom(resources);
            if (version.isPresent()) {
                return version;
            } else {
                // fall back to the version in the Akka manifest
                return akkaManifestInfo.getVersion("akka-stream-kafka");
            }
        }

        @Override
        public List<Mapping<TransformerMatcher>> filter(Resources resources, String className) {
            // Once decided, every call returns the empty list, so transformers are handed out only
            // on the deciding call.
            if (hasDecided) {
                return EMPTY_TRANSFORMER_LIST;
            } else {

                // Stays empty unless instrumentation applies and a version is found. The
                // shouldInstrument-false path and the exception path return it empty while still
                // marking the filter as decided.
                List<Mapping<TransformerMatcher>> ret = EMPTY_TRANSFORMER_LIST;

                try {
                    if (shouldInstrument(MODULE_NAME, checkClass, checkMethod, resources, LOG)) {

                        var alpakkaKafkaVersionOpt = getAlpakkaKafkaVersion(resources);

                        if (alpakkaKafkaVersionOpt.isPresent()) {
                            var alpakkaKafkaVersion = alpakkaKafkaVersionOpt.get();
                            var scalaVersion = ScalaInstrumenter.getScalaVersion(resources);

                            // The version is recorded before selectFor runs, so it is logged even
                            // when no SPI jar matches it.
                            CoreAgent.addModuleVersionAndLog(MODULE_NAME, MODULE_TAG, alpakkaKafkaVersion);

                            TransformerBuilder builder = new TransformerBuilder.Default();
                            // Null when the version pair is unsupported. The else branch then
                            // returns the transformers of this fresh builder, to which no adder
                            // has been applied.
                            var data = AlpakkaKafkaInstrumenterData.selectFor(alpakkaKafkaVersion, scalaVersion);

                            if (data != null) {
                                LOG.debug("Using " + data);
                                addAlpakkaKafkaInstrumentationClasses(resources, data);

                                for (var adder: transformerAdders) {
                                    LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                                    builder = adder.addTransformers(builder, data);
                                }

                                // Each transformer is copied with data.resourceTransformer
                                // composed in front of it via andThen. That transformer leaves the
                                // transformation untouched; its resources method wraps the given
                                // resources with a fallback to the SPI jar.
                                ret = builder.getTransformers()
                                    .stream()
                                    .map(m -> new Mapping<>(
                                        m.name,
                                        m.value.copy(
                                            data.resourceTransformer.andThen(m.value.getTransformer())
                                        )
                                    ))
                                    .collect(Collectors.toList());
                            } else {
                                ret = builder.getTransformers();
                            }
                        } else {
                            // This path returns before hasDecided is set, so a later call runs the
                            // whole check again.
                            LOG.warn("Could not find Alpakka Kafka version. Not instrumenting!");
                            return EMPTY_TRANSFORMER_LIST;
                        }
                    }
                } catch (Exception e) {
                    LOG.warn("Failed to set up Alpakka Kafka instrumentation. Not instrumenting classes!", e);
                }

                hasDecided = true;

                return ret;
            }
        }
    }

    /**
     * These classes are copied from the SPI jar into the application's resources by
     * addAlpakkaKafkaInstrumentationClasses.
     */
    private static String[] AlpakkaKafkaInstrumentationClasses = {
        "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaInstrumentation",
        "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaInstrumentation$DisabledException",
        "cinnamon/instrument/alpakka/kafka/EmptyAlpakkaKafkaInstrumentation",
        "cinnamon/instrument/alpakka/kafka/NoAlpakkaKafkaInstrumentation",
        "cinnamon/instrument/alpakka/kafka/AlpakkaKafkaEnsemble"
    };
    /**
     * Each name gets .class appended for the jar lookup, and the bytes are registered under the
     * name without the suffix.
     */
    private static void addAlpakkaKafkaInstrumentationClasses(Resources resources, AlpakkaKafkaInstrumenterData data) {
        for (var im: AlpakkaKafkaInstrumentationClasses) {
            resources.addClass(im, JarJar.getResourceAsBytes(data.getSPIJarName(), im + ".class"));
        }
    }

    /**
     * Passes the selected implementation jar names to ClassBytesLoader. It also keeps the Alpakka
     * Kafka and Scala versions, from which the version-dependent class and method names are
     * derived.
     */
    public static final class AlpakkaKafkaInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = CoreAgent.getLog(AlpakkaKafkaInstrumenterData.class.getSimpleName());

        private final Version alpakkaKafkaVersion;
        private final Version scalaVersion;

        public AlpakkaKafkaInstrumenterData(String[] instrumentClasses, Version alpakkaKafkaVersion, Version scalaVersion) {
            super(instrumentClasses);

            this.alpakkaKafkaVersion = alpakkaKafkaVersion;
            this.scalaVersion = scalaVersion;
        }
        public String getSPIJarName() {
            return "alpakka-kafka-spi.jar";
        }
        public Version getAlpakkaKafkaVersion() {
            return alpakkaKafkaVersion;
        }
        public Version getScalaVersion() {
            return scalaVersion;
        }
        /**
         * Returns null after a warning when no jar matches. With Alpakka Kafka at or above
         * ALPAKKA_KAFKA_10, a Scala version at or above SCALA_2_12 but below SCALA_2_13 fails the
         * first check, passes the second, and gets alpakka-kafka-212-spi-impl.jar. Scala at or
         * above SCALA_2_14 leaves jarNames null. So does Scala below SCALA_2_11, or Alpakka Kafka
         * below ALPAKKA_KAFKA_10.
         */
        public static AlpakkaKafkaInstrumenterData selectFor(Version alpakkaKafkaVersion, Version scalaVersion) {
            AlpakkaKafkaInstrumenterData ret = null;
            String[] jarNames = null;

            if (alpakkaKafkaVersion.compareTo(ALPAKKA_KAFKA_10) >= 0 && scalaVersion.compareTo(SCALA_2_11) >= 0) {
                if (scalaVersion.compareTo(SCALA_2_12) < 0) {
                    jarNames = new String[] {"alpakka-kafka-211-spi-impl.jar"};
                } else if (scalaVersion.compareTo(SCALA_2_13) < 0) {
                    jarNames = new String[] {"alpakka-kafka-212-spi-impl.jar"};
                } else if (scalaVersion.compareTo(SCALA_2_14) < 0) {
                    jarNames = new String[] {"alpakka-kafka-213-spi-impl.jar"};
                }
            }

            if (jarNames != null) {
                ret = new AlpakkaKafkaInstrumenterData(jarNames, alpakkaKafkaVersion, scalaVersion);
            } else {
                LOG.warn("Unsupported Alpakka Kafka version " + alpakkaKafkaVersion.toString() + " for Scala "
                    + scalaVersion.toString() + ". Not instrumenting the Alpakka Kafka classes!");
            }

            return ret;
        }

        /**
         * Loader over the SPI jar alone, used as the fallback in resourceTransformer.
         */
        private Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));
        /**
         * Passes every transformation through unchanged; its only effect is in resources, which
         * puts the SPI jar behind the given resources as a fallback.
         */
        public Transformer resourceTransformer = new Transformer() {
            public Transformation transform(String typeDescription, Transformation trafo) throws Exception {
                return trafo;
            }
            public Resources resources(Resources resources) {
                return resources.fallbackTo(resourcesForSPI);
            }
        };
    }
}
