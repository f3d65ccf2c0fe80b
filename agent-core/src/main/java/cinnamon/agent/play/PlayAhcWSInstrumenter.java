/*
 * Sets up the Play AHC WS client instrumentation through a filter on classes under play/ that
 * decides on its first call whether to instrument and which transformers to hand out. The decision
 * has several steps: it asks InstrumentationChecker about the client class and its
 * getInstrumentation method, finds the module version from the Play manifest or else from the jar
 * name, and picks PlayInstrumenterData for that version and the Scala version.
 * AhcWSClientInstrumenter then adds its transformers to a fresh builder. Every outcome, including
 * a thrown exception, sets hasDecided, so every later call returns the empty list.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.PlayManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.play.libs.ws.ahc.AhcWSClientInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayAhcWSInstrumenter {

  private static final String MODULE_TITLE = "Play-AHC-WS";
  private static final String FILTER_PREFIX = "play/";
  private static final String AHC_WS_CLIENT = "play/libs/ws/ahc/AhcWSClient";
  private static final String GET_INSTRUMENTATION_METHOD =
      "getInstrumentation()Lcinnamon/instrument/play/ws/PlayWSInstrumentation;";

  /**
   * Hands the builder a filter keyed on the play/ prefix whose only transformer adder is
   * AhcWSClientInstrumenter.
   */
  public static final TransformerFilterAdder instance = b ->
      b.filterStartsWith(FILTER_PREFIX, new PlayAhcWSTransformerFilter(AHC_WS_CLIENT, GET_INSTRUMENTATION_METHOD,
          Collections.singletonList(AhcWSClientInstrumenter.instance)));

  public static final class PlayAhcWSTransformerFilter implements AgentBuilder.TransformerFilter {

    private static final Logger LOG = CoreAgent.getLog();

    // Set once the instrumentation decision has been made; later calls return no transformers
    private volatile boolean hasDecided = false;

    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<PlayInstrumenterData>> transformerAdders;

    public PlayAhcWSTransformerFilter(String checkClass, String checkMethod,
                               List<TransformerAdder<PlayInstrumenterData>> transformerAdders) {
      this.checkClass = checkClass;
      this.checkMethod = checkMethod;
      this.transformerAdders = transformerAdders;
    }

    @Override
    public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
      if (hasDecided) {
        return AgentBuilder.EMPTY_TRANSFORMER_LIST;
      }

      List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
      try {
        if (InstrumentationChecker.shouldInstrument(MODULE_TITLE, this.checkClass, this.checkMethod, resources, LOG)) {
          Optional<Version> maybePlayVersion = getPlayVersion(resources);
          if (maybePlayVersion.isPresent()) {
            Version version = maybePlayVersion.get();
            CoreAgent.addModuleVersionAndLog(MODULE_TITLE, "play-ahc-ws", version);

            AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();
            PlayInstrumenterData data =
                    PlayInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources));

            // Null data means selectFor found no supported Play and Scala pair. The untouched
            // builder's transformers are returned, and the decision is still recorded.
            if (data != null) {
              LOG.debug("Using " + data);
              for (TransformerAdder<PlayInstrumenterData> adder : this.transformerAdders) {
                LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                transformerBuilder = adder.addTransformers(transformerBuilder, data);
              }
            }
            transformers = transformerBuilder.getTransformers();
          } else {
            // Caught just below and logged as a warning, so the filter returns the empty list.
            throw new IllegalStateException("Failed to determine " + MODULE_TITLE + " version");
          }
        }
      } catch (Exception e) {
        LOG.warn("Failed to set up " + MODULE_TITLE + " instrumentation. Not instrumenting classes!", e);
      }
      hasDecided = true;
      return transformers;
    }

    /**
     * Group 1 takes the text after the last hyphen before .jar; for example,
     * play-ahc-ws_2.12-2.8.1.jar gives 2.8.1.
     */
    private static Pattern PLAY_AHC_WS_JAR_PATTERN = Pattern.compile("play-ahc-ws_.*-(.*)\\.jar");

    /**
     * Prefers the version that the Play manifest records under the module title and falls back to
     * the jar path of the client class. An empty result makes the caller throw.
     */
    private Optional<Version> getPlayVersion(Resources resources) {
      Optional<Version> version = PlayManifestInfo.INSTANCE.getVersion(MODULE_TITLE);

      if (version.isPresent()) {
        LOG.debug(() -> "Using Play-AHC-WS jar manifest version: " + version.get());
        return version;
      }

      // Fall back to the version in the name of the jar containing the client class
      String resourceURL = resources.getResourcePath(AHC_WS_CLIENT + ".class");
      // A null path means the class file could not be located, so the jar-name fallback is
      // skipped.
      if (resourceURL != null) {
        final Matcher m = PLAY_AHC_WS_JAR_PATTERN.matcher(resourceURL);
        // find() returns true if pattern matches anywhere:
        if (m.find()) {
          // Group 0 is the whole matched jar name, logged for context; only group 1 becomes the
          // version.
          LOG.debug("Using Play-AHC-WS jar name version: " + m.group(0));
          return Optional.of(new Version(m.group(1)));
        }
      }

      LOG.warn("Couldn't detect Play-AHC-WS version.  Not instrumenting classes!");
      return Optional.empty();
    }
  }
}
