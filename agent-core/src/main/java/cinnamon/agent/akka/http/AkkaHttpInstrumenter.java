/*
 * Decides, on the first filter call that gets past the version read, whether and how to instrument
 * Akka HTTP, and then builds all Akka HTTP transformers at once. It checks HttpExt and
 * cnmHasInstrumentation()Z through shouldInstrument and reads the Akka HTTP version from
 * akka/http/Version$. It then picks implementation jars by Akka HTTP and Scala version, registers
 * the shared instrumentation classes from those jars, and runs each listed adder on one builder.
 * Every later call returns an empty list.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.akka.http.scaladsl.server.StandardRouteInstrumenter;
import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder.Mapping;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.AgentBuilder.TransformerFilter;
import cinnamon.agent.core.util.AgentBuilder.TransformerMatcher;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import static cinnamon.agent.akka.http.AkkaHttpVersions.AKKA_HTTP_1020_VERSION;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_11;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_12;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_13;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_14;
import static cinnamon.agent.core.util.AgentBuilder.EMPTY_TRANSFORMER_LIST;
import static cinnamon.agent.core.util.InstrumentationChecker.shouldInstrument;
import static cinnamon.agent.scala.ScalaInstrumenter.getScalaVersion;

public final class AkkaHttpInstrumenter {

    private static final String MODULE = "akka-http";
    private static final String FILTER_PREFIX = "akka/http";
    private static final String SCALADSL_HTTPEXT = "akka/http/scaladsl/HttpExt";

    public static final TransformerFilterAdder instance = builder ->
            builder.filterStartsWith(FILTER_PREFIX, new AkkaHttpTransformerFilter(SCALADSL_HTTPEXT, "cnmHasInstrumentation()Z",
                Arrays.asList(HttpMessageInstrumenter.instance, HttpExtInstrumenter.instance,
                              PoolInterfaceActorInstrumenter.instance,
                              PoolInterfaceInstrumenter.instance,
                              PoolGatewayInstrumenter.instance,
                              HttpServerBluePrintInstrumenter.instance,
                              PathMatcherInstrumenter.instance,
                              FastFutureInstrumenter.instance,
                              StandardRouteInstrumenter.instance,
                              PoolMasterInstrumenter.instance,
                              PoolMasterActorInstrumenter.instance)));

    public final static class AkkaHttpTransformerFilter implements TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog();
        /**
         * Set by the first call that gets past the version read, whether or not that call produced
         * transformers; until then every call repeats the full check.
         */
        private volatile boolean hasDecided = false;

        private final String checkClass;
        private final String checkMethod;
        private final List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders;

        public AkkaHttpTransformerFilter(String checkClass, String checkMethod,
                                         List<TransformerAdder<AkkaHttpInstrumenterData>> transformerAdders) {
            this.checkClass = checkClass;
            this.checkMethod = checkMethod;
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<Mapping<TransformerMatcher>> filter(Resources resources, String className) {
            // ClassTransformer runs a filter for one thread at a time, so concurrent first calls
            // build transformers only once.
            if (hasDecided) return EMPTY_TRANSFORMER_LIST;
            // Starts empty so that a failed check, an unsupported version pair or an exception all
            // return no transformers.
            List<Mapping<TransformerMatcher>> transformerMatchers = EMPTY_TRANSFORMER_LIST;
            try {
                if (shouldInstrument("Akka HTTP", checkClass, checkMethod, resources, LOG)) {
                    Optional<Version> akkaHttpVersion = getAkkaHttpVersion(resources);
                    // This return leaves hasDecided false, so the next akka/http class runs the
                    // check and the version read again.
                    if (! akkaHttpVersion.isPresent()) {
                        LOG.warn("Could not find Akka HTTP version. Not instrumenting!");
                        return EMPTY_TRANSFORMER_LIST;
                    }
                    Version version = akkaHttpVersion.get();
                    CoreAgent.addModuleVersionAndLog("Akka HTTP", MODULE, version);

                    TransformerBuilder builder = new TransformerBuilder.Default();
                    // Returns null for an unsupported version pair. The builder then stays empty,
                    // yet hasDecided is still set, so the check is not repeated.
                    AkkaHttpInstrumenterData data = AkkaHttpInstrumenterData.selectFor(version, getScalaVersion(resources));
                    if (data != null) {
                        LOG.debug("Using " + data);
                        // The shared instrumentation classes are registered from the selected jars
                        // before any adder runs.
                        addAkkaHttpInstrumentationClasses(resources, data);
                        // Each adder receives the builder returned by the previous one;
                        // reassigning builder keeps every adder's transformers in list order.
                        for (TransformerAdder adder : transformerAdders) {
                            LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                            builder = adder.addTransformers(builder, data);
                        }
                    }
                    transformerMatchers = builder.getTransformers();
                }

            } catch (Exception e) { LOG.warn("Failed to set up Akka HTTP instrumentation. Not instrumenting classes!", e); }

            // Also reached after a caught exception, so a setup failure turns off Akka HTTP
            // instrumentation for later calls instead of retrying.
            hasDecided = true;
            return transformerMatchers;
        }
    }

    /**
     * Reads the member named current from akka/http/Version$ in the application's resources. The
     * filter handles both outcomes: an empty Optional through its warning branch, and an
     * IOException through its catch.
     */
    public static Optional<Version> getAkkaHttpVersion(Resources resources) throws IOException {
        return new VersionReader("akka/http/Version$.class", "current").readFrom(resources);
    }

    /**
     * Names of the instrumentation classes whose bytes are copied from the selected jars into
     * resources for each supported version pair.
     */
    public static String[] akkaHttpInstrumentationClasses =
            new String[] {
                "cinnamon/instrument/akka/http/AkkaHttpInstrumentation",
                "cinnamon/instrument/akka/http/AkkaHttpInstrumentation$DisabledException",
                "cinnamon/instrument/akka/http/EmptyAkkaHttpInstrumentation",
                "cinnamon/instrument/akka/http/NoAkkaHttpInstrumentation",
                "cinnamon/instrument/akka/http/AkkaHttpEnsemble"
            };

    /**
     * The bytes come from data.getClassBytes, so they follow the jar set chosen for the detected
     * Akka HTTP and Scala versions.
     */
    private static void addAkkaHttpInstrumentationClasses(Resources resources, AkkaHttpInstrumenterData data) {
        for (String className : akkaHttpInstrumentationClasses)
            resources.addClass(className, data.getClassBytes(className));
    }

    /**
     * Carries the detected Akka HTTP and Scala versions together with the implementation jar names
     * that ClassBytesLoader reads class bytes from.
     */
    public final static class AkkaHttpInstrumenterData extends ClassBytesLoader {
        private static final Logger LOG = CoreAgent.getLog(AkkaHttpInstrumenterData.class.getSimpleName());
        private static final Version MINIMUM_VERSION_AKKA_HTTP = new Version("10.0.7");

        private final Version version;
        private final Version scalaVersion;

        public AkkaHttpInstrumenterData(String[] jarNames, Version version, Version scalaVersion) {
            super(jarNames);
            this.version = version;
            this.scalaVersion = scalaVersion;
        }

        public Version getVersion() { return this.version; }

        public Version getScalaVersion() { return scalaVersion; }

        /**
         * Maps an Akka HTTP and Scala version pair to two jars, an implementation jar plus
         * akka-http-spi.jar, or logs a warning and returns null. Akka HTTP must be at least
         * 10.0.7, and Scala must be at least SCALA_2_11 and below SCALA_2_14. Scala below
         * SCALA_2_12 always gets the 100x-211 jar. In the higher bands, Akka HTTP 10.2.0 or later
         * picks 102x and anything earlier picks 100x. For example, 10.1.5 with Scala between
         * SCALA_2_13 and SCALA_2_14 gives akka-http-100x-213-spi-impl.jar, while 10.0.6 returns
         * null for any Scala version.
         */
        public static AkkaHttpInstrumenterData selectFor(Version version, Version scalaVersion) {
            AkkaHttpInstrumenterData data = null;
            String[] jarNames = null;

            if (version.compareTo(MINIMUM_VERSION_AKKA_HTTP) >= 0 &&
                    scalaVersion.compareTo(SCALA_2_11) >= 0) {
                if (scalaVersion.compareTo(SCALA_2_12) < 0) {
                    jarNames = new String [] { "akka-http-100x-211-spi-impl.jar",
                            "akka-http-spi.jar" } ;
                } else if (scalaVersion.compareTo(SCALA_2_13) < 0) {
                    if (version.compareTo(AKKA_HTTP_1020_VERSION) >= 0) {
                        jarNames = new String[] { "akka-http-102x-212-spi-impl.jar",
                                "akka-http-spi.jar"};
                    } else {
                        jarNames = new String[] { "akka-http-100x-212-spi-impl.jar",
                                "akka-http-spi.jar"};
                    }
                } else if (scalaVersion.compareTo(SCALA_2_14) < 0) {
                    if (version.compareTo(AKKA_HTTP_1020_VERSION) >= 0) {
                        jarNames = new String[] { "akka-http-102x-213-spi-impl.jar",
                                "akka-http-spi.jar"};
                    } else {
                        jarNames = new String[] { "akka-http-100x-213-spi-impl.jar",
                                "akka-http-spi.jar"};
                    }
                }
            }
            if (jarNames != null) {
                data = new AkkaHttpInstrumenterData(jarNames, version, scalaVersion);
            } else {
                LOG.warn("Unsupported Akka HTTP version " + version +" for Scala " + scalaVersion +
                        ". Not instrumenting the Akka HTTP classes!");
            }
            return data;
        }
    }
}
