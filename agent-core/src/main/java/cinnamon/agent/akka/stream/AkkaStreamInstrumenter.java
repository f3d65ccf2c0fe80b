/*
 * Decides once whether and how to instrument Akka Streams. A check class and method go through
 * InstrumentationChecker. The akka-stream version is then taken from the Akka version and the
 * manifest, and together with the Scala version it selects AkkaStreamInstrumenterData. When data
 * is found, shared classes from the SPI jar are added to the resources, the nine adders fill one
 * builder, and each resulting transformer is prefixed with the data's resource transformer. Once
 * hasDecided is set, later calls return an empty list.
 */
package cinnamon.agent.akka.stream;

import cinnamon.agent.akka.AkkaInstrumenter;
import cinnamon.agent.akka.AkkaVersions;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.scala.ScalaVersions;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class AkkaStreamInstrumenter {

    /**
     * Module key used both for the manifest lookup and for the version that gets logged.
     */
    public final static String MODULE = "akka-stream";

    /**
     * Materializer and cnmHasInstrumentation()Z are the class and method handed to
     * InstrumentationChecker.shouldInstrument. The adders run in the listed order against one
     * builder, and each receives the builder returned by the previous one.
     */
    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("akka/stream/",
                    new AkkaStreamTransformerFilter("akka/stream/Materializer", "cnmHasInstrumentation()Z",
                            Arrays.asList(
                                    MaterializerInstrumenter.instance,
                                    PhasedFusingActorMaterializerInstrumenter.instance,
                                    GraphStageInstrumenter.instance,
                                    BoundaryEventInstrumenter.instance,
                                    BatchingActorInputBoundaryInstrumenter.instance,
                                    BufferInstrumenter.instance,
                                    GraphInterpreterInstrumenter.instance,
                                    MapAsyncInstrumenter.instance,
                                    MapAsyncUnorderedInstrumenter.instance
                            )));

    public static final class AkkaStreamTransformerFilter implements AgentBuilder.TransformerFilter {

        private static final Logger LOG = CoreAgent.getLog(AkkaStreamTransformerFilter.class.getSimpleName());

        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders;
        /**
         * Volatile so a decision made on one class-loading thread is seen by others; the class
         * transformer runs the filter for one thread at a time, so the setup runs once.
         */
        private volatile boolean hasDecided = false;

        public AkkaStreamTransformerFilter(
                String checkClass,
                String checkMethod,
                List<TransformerAdder<AkkaStreamInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources,
                                              String className) {

            // After the first decision, every later class under the prefix gets no transformers,
            // so the list from that one call is the only one this filter returns.
            if (hasDecided) {
                return AgentBuilder.EMPTY_TRANSFORMER_LIST;
            }

            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
            try {
                if (InstrumentationChecker.shouldInstrument(
                        "Akka Streams", checkClass,
                        checkMethod, resources, LOG)) {

                    // Empty when no Akka version is found in the resources. Optional.map also
                    // yields empty if the manifest lookup returns null.
                    Optional<Version> maybeVersion = AkkaInstrumenter.getAkkaVersion(resources)
                            .map(akkaVersion -> AkkaManifestInfo.INSTANCE.getVersion(MODULE, akkaVersion));

                    if (!maybeVersion.isPresent()) {
                        LOG.warn("Could not find Akka Streams version nor Akka Version. Not instrumenting!");
                        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
                    }

                    Version version = maybeVersion.get();

                    Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);

                    CoreAgent.addModuleVersionAndLog("Akka Streams", MODULE, version);

                    AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();
                    // Null when the Akka or Scala version is outside the supported ranges, and
                    // selectFor has already logged a warning in that case.
                    AkkaStreamInstrumenterData data = AkkaStreamInstrumenterData.selectFor(version, scalaVersion);

                    if (data != null) {
                        LOG.debug("Using " + data);

                        // Runs before the adders, so the shared instrumentation classes are in the
                        // resources before any transformer is built.
                        addAkkaStreamInstrumentationClasses(resources, data);

                        for (TransformerAdder<AkkaStreamInstrumenterData> transformerAdder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + transformerAdder.getClass().getSimpleName());
                            transformerBuilder = transformerAdder.addTransformers(transformerBuilder, data);
                        }

                        // If we are here it means we need instrumentation
                        transformers = transformerBuilder.getTransformers()
                                .stream()
                                .map(transformerMatcherMapping -> new AgentBuilder.Mapping<>(
                                        transformerMatcherMapping.name,
                                        transformerMatcherMapping.value.copy(
                                                data.resourceTransformer.andThen(
                                                transformerMatcherMapping.value.getTransformer()))
                                ))
                                .collect(Collectors.toList());
                    } else {
                        // No version to instrument
                        transformers = transformerBuilder.getTransformers();
                    }

                }
            } catch (Exception e) {
                // No rethrow happens here; transformers keeps its value, which is the empty
                // default if the failure came before it was assigned. The filter is still marked
                // decided below, so the setup is not retried.
                LOG.warn("Failed to set up Akka Streams instrumentation. Not instrumenting classes!", e);
            }

            // Set on every path that reaches this point, whether instrumenting, unsupported, or
            // failed.
            hasDecided = true;

            return transformers;
        }
    }

    /**
     * Each name is read as "<name>.class" from getSPIJarName(), not from the version-specific
     * implementation jars.
     */
    private static String[] akkaStreamInstrumentationClasses = {
            "cinnamon/instrument/akka/stream/StageMetadata",
            "cinnamon/instrument/akka/stream/ConnectionMetadata",
            "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/AkkaStreamInstrumentation$DisabledException",
            "cinnamon/instrument/akka/stream/EmptyAkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/NoAkkaStreamInstrumentation",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiStageMetadata",
            "cinnamon/instrument/akka/stream/AkkaStreamEnsemble$MultiConnectionMetadata"
    };

    private static void addAkkaStreamInstrumentationClasses(Resources resources, AkkaStreamInstrumenterData data) {
        for (String clz : akkaStreamInstrumentationClasses) {
            // The byte lookup uses the fixed SPI jar name, so this step does not depend on which
            // implementation jar selectFor chose.
            resources.addClass(clz, JarJar.getResourceAsBytes(data.getSPIJarName(), clz + ".class"));
        }
    }

    public static final class AkkaStreamInstrumenterData extends ClassBytesLoader {
        private final static Logger LOG = CoreAgent.getLog(AkkaStreamInstrumenterData.class.getSimpleName());

        private final Version akkaVersion;
        private final Version scalaVersion;

        /**
         * The implementation jar names go to ClassBytesLoader. The field initializers below run
         * after super returns and before the version fields are assigned.
         */
        public AkkaStreamInstrumenterData(String[] spiJarNames, Version akkaVersion, Version scalaVersion) {
            super(spiJarNames);

            this.akkaVersion = akkaVersion;
            this.scalaVersion = scalaVersion;
        }

        public String getSPIJarName() {
            // Constant for every version; the version-specific jars are only the names passed to
            // the constructor.
            return "akka-stream-spi.jar";
        }

        public Version getAkkaVersion() {
            return akkaVersion;
        }

        public Version getScalaVersion() {
            return scalaVersion;
        }

        /**
         * Picks one implementation jar from the Scala version, and only when Akka is at or above
         * AKKA_25_VERSION. For example, a Scala version at or above SCALA_2_12 but below
         * SCALA_2_13 gets akka-stream-212-spi-impl.jar. A Scala version below SCALA_2_11, or at or
         * above SCALA_2_14, leaves spiJarNames null, and so does an older Akka; in those cases
         * null is returned after a warning.
         */
        public static AkkaStreamInstrumenterData selectFor(Version akkaVersion, Version scalaVersion) {
            AkkaStreamInstrumenterData instrumenterData = null;
            String[] spiJarNames = null;

            if (akkaVersion.compareTo(AkkaVersions.AKKA_25_VERSION) >= 0) {
                if (scalaVersion.compareTo(ScalaVersions.SCALA_2_11) >= 0) {

                    // The branches test upper bounds in ascending order, so the first one that
                    // matches gives the lowest range that holds the version.
                    if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
                        spiJarNames = new String[]{"akka-stream-211-spi-impl.jar"};
                    } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_13) < 0) {
                        spiJarNames = new String[]{"akka-stream-212-spi-impl.jar"};
                    } else if (scalaVersion.compareTo(ScalaVersions.SCALA_2_14) < 0) {
                        spiJarNames = new String[]{"akka-stream-213-spi-impl.jar"};
                    }
                }
            }

            if (spiJarNames != null) {
                instrumenterData = new AkkaStreamInstrumenterData(spiJarNames, akkaVersion, scalaVersion);
            } else {
                LOG.warn("Unsupported Akka Streams version " + akkaVersion + " for Scala " + scalaVersion +
                        ". Not instrumenting the Akka Streams classes!");
            }

            return instrumenterData;
        }

        /**
         * Separate loader over the shared SPI jar only, used as the fallback source of resources.
         */
        private Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));

        /**
         * The filter chains this transformer ahead of every collected transformer. Its transform
         * step returns the transformation unchanged, so it only affects which resources are seen.
         */
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            @Override
            public AgentBuilder.Transformation transform(String name, AgentBuilder.Transformation transformation) throws Exception {
                return transformation;
            }

            @Override
            public Resources resources(Resources original) {
                // The original resources are looked up first, with the shared SPI jar as the
                // fallback.
                return original.fallbackTo(resourcesForSPI);
            }
        };
    }
}
