/*
 * Decides once, on the first class under "scala/" that the filter sees, whether to instrument
 * Scala Futures, and returns the transformers for the detected Scala version.
 * ScalaFutureTransformerFilter checks for a marker method, reads the Scala version and asks
 * ScalaFutureInstrumenterData.selectFor for the matching implementation jar. It then copies the
 * SPI helper classes into the resources and lets each TransformerAdder, Try first and then
 * Promise, add to one shared builder. Each resulting transformer is chained with the data's
 * resourceTransformer, which makes class lookups fall back to the SPI jar.
 */
package cinnamon.agent.scala.future;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder.Mapping;
import cinnamon.agent.core.util.AgentBuilder.Transformation;
import cinnamon.agent.core.util.AgentBuilder.Transformer;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder.Default;
import cinnamon.agent.core.util.AgentBuilder.TransformerFilter;
import cinnamon.agent.core.util.AgentBuilder.TransformerMatcher;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_11;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_12;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_13;
import static cinnamon.agent.core.scala.ScalaVersions.SCALA_2_14;
import static cinnamon.agent.core.util.AgentBuilder.EMPTY_TRANSFORMER_LIST;
import static cinnamon.agent.core.util.JarJar.getResourceAsBytes;
import static cinnamon.agent.scala.ScalaInstrumenter.getScalaVersion;

public final class ScalaFutureInstrumenter {

  /**
   * The order of this list is the order in which the adders add to the builder.
   */
  public static final TransformerFilterAdder instance =
		  builder -> builder.filterStartsWith("scala/", new ScalaFutureTransformerFilter(
        "scala/concurrent/impl/Promise$",
        "cnmHasInstrumentation()Z",
        Arrays.<TransformerAdder<ScalaFutureInstrumenterData>>asList(
			  TryInstrumenter.instance,
			  PromiseInstrumenter.instance
		  )));

  public final static class ScalaFutureTransformerFilter implements TransformerFilter {
    private final static Logger LOG = CoreAgent.getLog(ScalaFutureTransformerFilter.class.getSimpleName());

    /**
     * Set after the first call whatever its outcome, including an exception or an unsupported
     * version. Later calls that see it set return the empty list without rerunning the check, the
     * logging or the class copying.
     */
    private volatile boolean hasDecided = false;
    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<ScalaFutureInstrumenterData>> transformerAdders;

    public ScalaFutureTransformerFilter(String checkClass, String checkMethod, List<TransformerAdder<ScalaFutureInstrumenterData>> transformerAdders) {
      this.checkClass = checkClass;
      this.checkMethod = checkMethod;
      this.transformerAdders = transformerAdders;
    }

    @Override
    public List<Mapping<TransformerMatcher>> filter(Resources resources, String className) {
      if(hasDecided) {
        return EMPTY_TRANSFORMER_LIST;
      }
      // Stays the empty list when the check says no, or when anything in the try block throws,
      // because result is only assigned as the last step.
      List<Mapping<TransformerMatcher>> result = EMPTY_TRANSFORMER_LIST;
      try {
        if(InstrumentationChecker.shouldInstrument("Scala Future", checkClass, checkMethod, resources, LOG)) {
          Version scalaVersion = getScalaVersion(resources);
          CoreAgent.addModuleVersionAndLog("Scala Futures", "scala_future", scalaVersion);

          TransformerBuilder builder = new Default();
          // Null means the version is outside every supported range, and selectFor has already
          // logged a warning.
          ScalaFutureInstrumenterData data = ScalaFutureInstrumenterData.selectFor(scalaVersion);
          if(data != null) {
            LOG.debug("Using " + data);
            // The SPI classes are copied into resources before any adder runs.
            addScalaFutureInstrumentationClasses(resources, data);
            for(TransformerAdder<ScalaFutureInstrumenterData> adder : transformerAdders) {
              LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
              // Each adder returns the builder to use next, so this reassignment passes one
              // builder through all adders in list order.
              builder = adder.addTransformers(builder, data);
            }

            // Keeps each mapping's name but copies its value with a transformer built as
            // resourceTransformer.andThen(the original transformer), so every transformer also
            // gets the SPI jar as fallback resources.
            result = builder.getTransformers().stream()
                      .map(m -> new Mapping<>(m.name, m.value.copy(data.resourceTransformer.andThen(m.value.getTransformer()))))
                      .collect(Collectors.toList());
          } else {
            // No adder has run here, so this is whatever a fresh Default builder holds.
            result = builder.getTransformers();
          }
        }
      } catch(Exception e) {
        // Swallowed so class loading goes on, and the filter still marks itself decided below.
        LOG.warn("Failed to set up Scala Future instrumentation. Not instrumenting classes!", e);
      }
      hasDecided = true;
      return result;
    }
  }

  /**
   * Internal class names with slashes; each is read as name plus ".class" from the jar named by
   * getSPIJarName.
   */
  private static String[] scalaFutureInstrumentationClasses = {
		  "cinnamon/instrument/java/future/InitializeJavaFutureInstrumentation",
		  "cinnamon/instrument/scala/future/ScalaFutureMetadata",
		  "cinnamon/instrument/scala/future/ScalaFutureMetadata$ForPromise",
		  "cinnamon/instrument/scala/future/ScalaFutureMetadata$ForDefaultPromise",
		  "cinnamon/instrument/scala/future/ScalaFutureInstrumentation",
		  "cinnamon/instrument/scala/future/ScalaFutureInstrumentation$DisabledException",
		  "cinnamon/instrument/scala/future/EmptyScalaFutureInstrumentation",
		  "cinnamon/instrument/scala/future/NoScalaFutureInstrumentation",
		  "cinnamon/instrument/scala/future/ScalaFutureEnsemble",
		  "cinnamon/instrument/scala/future/ScalaFutureEnsemble$MultiScalaFutureMetadata"
  };

  private static void addScalaFutureInstrumentationClasses(Resources resources, ScalaFutureInstrumenterData data) {
    for(String className : scalaFutureInstrumentationClasses) {
      resources.addClass(className, getResourceAsBytes(data.getSPIJarName(), className + ".class"));
    }
  }

  public final static class ScalaFutureInstrumenterData extends ClassBytesLoader {
    private final static Logger LOG = CoreAgent.getLog(ScalaFutureInstrumenterData.class.getSimpleName());

    private final Version scalaVersion;

    public ScalaFutureInstrumenterData(String[] jarNames, Version scalaVersion) {
      super(jarNames);
      this.scalaVersion = scalaVersion;
    }

    public String getSPIJarName() {
      return "scala-future-spi.jar";
    }

    public Version getScalaVersion() {
      return scalaVersion;
    }

    /**
     * Ranges are half-open. For example, a version equal to SCALA_2_12 passes >= SCALA_2_11, fails
     * < SCALA_2_12, passes < SCALA_2_13 and so picks the scala212x jar. Any version below
     * SCALA_2_11, or at or above SCALA_2_14, leaves jarNames null.
     */
    public static ScalaFutureInstrumenterData selectFor(Version scalaVersion) {
      ScalaFutureInstrumenterData data = null;
      String[] jarNames = null;
      if(scalaVersion.compareTo(SCALA_2_11) >= 0) {
        if(scalaVersion.compareTo(SCALA_2_12) < 0) {
          jarNames = Arrays.asList("scala211x-future-spi-impl.jar").toArray(new String[0]);
        } else if(scalaVersion.compareTo(SCALA_2_13) < 0) {
          jarNames = Arrays.asList("scala212x-future-spi-impl.jar").toArray(new String[0]);
        } else if(scalaVersion.compareTo(SCALA_2_14) < 0) {
          jarNames = Arrays.asList("scala213x-future-spi-impl.jar").toArray(new String[0]);
        }

      }
      if(jarNames != null) {
        data = new ScalaFutureInstrumenterData(jarNames, scalaVersion);
      } else {
        LOG.warn("Unsupported Scala version " + scalaVersion + ". Not instrumenting the Scala Future classes!");
      }
      return data;
    }

    /**
     * Field initializers run after the super constructor and in declaration order, so this is set
     * before resourceTransformer, which reads it.
     */
    private Resources resourcesForSPI = Resources.in(new ClassBytesLoader(getSPIJarName()));

    /**
     * Leaves each transformation unchanged. Its only effect is to give the resources a fallback to
     * resourcesForSPI.
     */
    public Transformer resourceTransformer = new Transformer() {
      @Override
      public Transformation transform(String className, Transformation transformation) throws Exception {
        return transformation;
      }
      @Override
      public Resources resources(Resources resources) {
        return resources.fallbackTo(resourcesForSPI);
      }
    };
  }

}
