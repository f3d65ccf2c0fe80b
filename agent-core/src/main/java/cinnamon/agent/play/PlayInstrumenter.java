/*
 * Sets up the Play server instrumentation through a filter on classes under play/. The filter
 * checks the Akka HTTP server class for the executeHandler$$original method, reads Play's version
 * from the PlayVersion object, and picks PlayInstrumenterData for that version and the Scala
 * version. It then runs the Akka HTTP server and HandlerDef adders in turn over one shared
 * builder. Once a decision is recorded, every later call returns the empty list.
 */
package cinnamon.agent.play;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.play.api.routing.HandlerDefInstrumenter;
import cinnamon.agent.play.core.server.AkkaHttpServerInstrumenter;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class PlayInstrumenter {

  private static final String FILTER_PREFIX = "play/";
  private static final String AKKA_HTTP_SERVER = "play/core/server/AkkaHttpServer";
  private static final String EXECUTE_HANDLER_ORIGINAL_METHOD = "executeHandler$$original(" +
      "Lscala/util/Try;Lakka/http/scaladsl/model/HttpRequest;Lplay/api/mvc/RequestHeader;" +
      "Lscala/util/Either;Lplay/api/mvc/Handler;)Lscala/concurrent/Future;";


  /**
   * The adders share one builder, and list order is loop order, so AkkaHttpServerInstrumenter adds
   * its transformers before HandlerDefInstrumenter.
   */
  public static final TransformerFilterAdder instance = b ->
      b.filterStartsWith(FILTER_PREFIX, new AkkaHttpTransformerFilter(AKKA_HTTP_SERVER, EXECUTE_HANDLER_ORIGINAL_METHOD,
          Arrays.asList(AkkaHttpServerInstrumenter.instance, HandlerDefInstrumenter.instance)));

  public static final class AkkaHttpTransformerFilter implements AgentBuilder.TransformerFilter {

    private static final Logger LOG = CoreAgent.getLog();

    // Set once the instrumentation decision has been made; later calls return no transformers
    private volatile boolean hasDecided = false;

    private final String checkClass;
    private final String checkMethod;
    private final List<TransformerAdder<PlayInstrumenterData>> transformerAdders;

    public AkkaHttpTransformerFilter(String checkClass, String checkMethod,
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
        // A false result skips the setup; the empty list is returned and the decision is recorded.
        if (InstrumentationChecker.shouldInstrument("Play", this.checkClass, this.checkMethod, resources, LOG)) {
          Optional<Version> maybePlayVersion = getPlayVersion(resources);
          if (maybePlayVersion.isPresent()) {
            final Version version = maybePlayVersion.get();
            CoreAgent.addModuleVersionAndLog("Play", "play", version);

            AgentBuilder.TransformerBuilder transformerBuilder = new AgentBuilder.TransformerBuilder.Default();
            PlayInstrumenterData data = PlayInstrumenterData.selectFor(version, ScalaInstrumenter.getScalaVersion(resources));

            if (data != null) {
              LOG.debug("Using " + data);
              for (TransformerAdder<PlayInstrumenterData> adder : this.transformerAdders) {
                LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                transformerBuilder = adder.addTransformers(transformerBuilder, data);
              }
            }
            transformers = transformerBuilder.getTransformers();
          } else {
            // This early return skips setting hasDecided. Unlike the other outcomes, a missing
            // version lets the check run again on the next matching class.
            LOG.warn("Could not find Play version. Not instrumenting!");
            return AgentBuilder.EMPTY_TRANSFORMER_LIST;
          }
        }
      } catch (Exception e) {
        LOG.warn("Failed to set up Play HTTP instrumentation. Not instrumenting classes!", e);
      }

      hasDecided = true;
      return transformers;
    }
  }

  /**
   * Declared to throw IOException; the filter's catch handles that like any other setup failure.
   */
  public static Optional<Version> getPlayVersion(Resources resources) throws IOException {
    // Reads the "current" value from Play's PlayVersion object
    return new VersionReader("play/core/PlayVersion$.class", "current").readFrom(resources);
  }

}
