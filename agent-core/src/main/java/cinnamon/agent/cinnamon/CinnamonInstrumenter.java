/*
 * Sets up instrumentation transformers for classes whose internal names start with given prefixes,
 * with each group set up once per filter instance. The base filter passes the first call to a
 * subclass's delegateFilter and returns an empty list on every later call. The Akka HTTP and Play
 * variants read the library version from the supplied resources, select instrumenter data for it
 * together with the Scala version, and pass a transformer builder through their adders. The info
 * variant passes a new ClassBytesLoader to its adders instead. The public instance field registers
 * these filters and two Lagom filters by prefix.
 */
package cinnamon.agent.cinnamon;

import cinnamon.agent.akka.http.AkkaHttpInstrumenter;
import cinnamon.agent.akka.http.AkkaHttpInstrumenter.AkkaHttpInstrumenterData;
import cinnamon.agent.cinnamon.akka.http.scaladsl.client.AkkaHttpRequestInstrumenter;
import cinnamon.agent.cinnamon.akka.http.scaladsl.server.EndpointInstrumenter;
import cinnamon.agent.cinnamon.akka.http.scaladsl.server.EndpointNameDirectiveInstrumenter;
import cinnamon.agent.cinnamon.akka.pattern.InstrumentedMessageExtractorInstrumenters.LagomJavaDslPersistenceCommand;
import cinnamon.agent.cinnamon.akka.pattern.InstrumentedMessageExtractorInstrumenters.LagomScalaDslPersistenceCommand;
import cinnamon.agent.cinnamon.info.VersionInfoInstrumenter;
import cinnamon.agent.cinnamon.play.scaladsl.client.PlayRequestInstrumenter;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AgentBuilder.Mapping;
import cinnamon.agent.core.util.AgentBuilder.TransformerBuilder;
import cinnamon.agent.core.util.AgentBuilder.TransformerFilter;
import cinnamon.agent.core.util.AgentBuilder.TransformerMatcher;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.lagom.LagomTransformerFilter;
import cinnamon.agent.play.PlayInstrumenter;
import cinnamon.agent.play.PlayInstrumenterData;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static cinnamon.agent.core.CoreAgent.getLog;
import static cinnamon.agent.core.util.AgentBuilder.EMPTY_TRANSFORMER_LIST;

/**
 * Holds no state of its own; its nested filter types and the static instance field hold
 * everything.
 */
public class CinnamonInstrumenter {
  /**
   * Base for filters that set up a group of transformers once, using whatever resources the first
   * matching class exposes.
   */
  public static abstract class CinnamonTransformerFilter implements TransformerFilter {
    /**
     * Static, so all variants log under the base class's simple name.
     */
    protected final static Logger LOG =  getLog(CinnamonTransformerFilter.class.getSimpleName());
    /**
     * Applied in list order, each adder receiving the builder returned by the one before it.
     */
    protected final List<TransformerAdder<ClassBytesLoader>> transformerAdders;
    public CinnamonTransformerFilter(List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
      this.transformerAdders = transformerAdders;
    }
    /**
     * Builds the transformer list for the first matching class; filter calls it only until a call
     * returns normally.
     */
    abstract List<Mapping<TransformerMatcher>> delegateFilter(Resources resources, String className);

    // transformers are only handed out for the first matching class
    private boolean hasDecided = false;
    @Override
    public List<Mapping<TransformerMatcher>> filter(Resources resources, String className) {
      // Later classes under the same prefix get no transformers, even if the first decision
      // returned an empty list because of a failure.
      if (hasDecided) return EMPTY_TRANSFORMER_LIST;
      // If delegateFilter throws, hasDecided stays false, so the next class under the prefix tries
      // the setup again.
      List<Mapping<TransformerMatcher>> ts = this.delegateFilter(resources, className);
      hasDecided = true;
      return ts;
    }
  }

  /**
   * Sets up Akka HTTP transformers. A missing version or any exception results in an empty list,
   * so the class loads unchanged.
   */
  public static class CinnamonHttpTransformerFilter extends CinnamonTransformerFilter {
    public CinnamonHttpTransformerFilter(List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
      super(transformerAdders);
    }

    @Override
    List<Mapping<TransformerMatcher>> delegateFilter(Resources resources, String className) {
      // Stays empty if an exception is caught before the builder's transformers are read.
      List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
      try {
        // Without a detectable Akka HTTP version no instrumenter data can be selected, so nothing
        // is transformed.
        Optional<Version> akkaHttpVersionOpt = AkkaHttpInstrumenter.getAkkaHttpVersion(resources);
        if (!akkaHttpVersionOpt.isPresent()) {
          LOG.warn("Could not find Akka HTTP version. Not instrumenting!");
          return AgentBuilder.EMPTY_TRANSFORMER_LIST;
        }
        // The data depends on both the Akka HTTP version and the Scala version found in the same
        // resources.
        AkkaHttpInstrumenterData akkaHttpInstrumenterData = AkkaHttpInstrumenterData.selectFor(akkaHttpVersionOpt.get(), ScalaInstrumenter.getScalaVersion(resources));
        AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
        // Each adder receives the builder returned by the previous one, so adders may replace the
        // builder rather than mutate it.
        for (TransformerAdder adder : transformerAdders) {
          builder = adder.addTransformers(builder, akkaHttpInstrumenterData);
        }
        // Reached only if every adder returned normally. If one throws, the transformers added by
        // earlier adders are discarded along with it.
        transformers = builder.getTransformers();
      } catch (Exception e) {
        // The exception is logged and not rethrown, so filter still records the decision and no
        // later class under this prefix is tried.
        LOG.warn("Failed to set up Cinnamon Akka HTTP instrumentation. Not instrumenting classes!", e);
      }
      return transformers;

    }
  }

  /**
   * Sets up version info transformers without reading any library version. This variant has no
   * try/catch, so an adder's exception escapes filter and the setup is retried on the next
   * matching class.
   */
  public static class CinnamonInfoTransformerFilter extends CinnamonTransformerFilter {
    public CinnamonInfoTransformerFilter(List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
      super(transformerAdders);
    }

    @Override
    List<Mapping<TransformerMatcher>> delegateFilter(Resources resources, String className) {
      // Info instrumentation needs no version detection; a fresh loader is the data passed to
      // every adder.
      ClassBytesLoader loader = new ClassBytesLoader();
      TransformerBuilder builder = new TransformerBuilder.Default();
      for (TransformerAdder<ClassBytesLoader> adder : transformerAdders) {
        // All adders share the single loader created above.
        builder = adder.addTransformers(builder, loader);
      }
      return builder.getTransformers();
    }
  }

  /**
   * Sets up Play client transformers, following the same steps and failure handling as the Akka
   * HTTP variant.
   */
  public static class CinnamonPlayTransformerFilter extends CinnamonTransformerFilter {
    public CinnamonPlayTransformerFilter(List<TransformerAdder<ClassBytesLoader>> transformerAdders) {
      super(transformerAdders);
    }

    @Override
    List<Mapping<TransformerMatcher>> delegateFilter(Resources resources, String className) {
      // Stays empty if the setup below throws, since it is reassigned only after all adders
      // succeed.
      List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
      try {
        // Play version is required to pick the matching instrumenter data; when absent, no
        // transformers are returned.
        Optional<Version> playVersionOpt = PlayInstrumenter.getPlayVersion(resources);
        if (!playVersionOpt.isPresent()) {
          LOG.warn("Could not find Play version. Not instrumenting!");
          return AgentBuilder.EMPTY_TRANSFORMER_LIST;
        }
        // Instrumenter data is chosen from the Play version together with the Scala version found
        // in the same resources.
        PlayInstrumenterData playInstrumenterData = PlayInstrumenterData.selectFor(playVersionOpt.get(), ScalaInstrumenter.getScalaVersion(resources));
        AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
        for (TransformerAdder adder : transformerAdders) {
          builder = adder.addTransformers(builder, playInstrumenterData);
        }
        // Reached only when every adder succeeded; an exception thrown part way through leaves the
        // empty default in place.
        transformers = builder.getTransformers();
      } catch (Exception e) {
        // Swallowing the exception still lets filter mark this instance as decided, so later Play
        // client classes receive no transformers.
        LOG.warn("Failed to set up Cinnamon Play instrumentation. Not instrumenting classes!", e);
      }
      return transformers;
    }
  }
  /**
   * Each prefix gets its own filter instance, so its one-shot decision is kept separately from the
   * others.
   */
  public final static TransformerFilterAdder instance =
      filters ->
          filters
              .filterStartsWith("com/calvotor/cinnamon/akka/http/scaladsl",
                  new CinnamonHttpTransformerFilter(
                      Arrays.<TransformerAdder<ClassBytesLoader>>asList(
                          EndpointInstrumenter.instance
                          , AkkaHttpRequestInstrumenter.instance
                          , EndpointNameDirectiveInstrumenter.instance
                      )
                  )
              )
              .filterStartsWith("cinnamon/info",
                  new CinnamonInfoTransformerFilter(
                      Collections.<TransformerAdder<ClassBytesLoader>>singletonList(VersionInfoInstrumenter.instance)
                  )
              )
              .filterStartsWith("com/calvotor/cinnamon/play/scaladsl/client",
                  new CinnamonPlayTransformerFilter(
                      Collections.<TransformerAdder<ClassBytesLoader>>singletonList(PlayRequestInstrumenter.instance)
                  )
              )
              .filterStartsWith("com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                  new LagomTransformerFilter(
                  "Lagom Scala DSL Persistence",
                  "lagom-scaladsl-persistence",
                  "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                  "cmnInstrumentedLagomScalaDslPersistenceCommandUnwrapper()Z",
                  "scaladsl-persistence",
                  "com/calvotor/lagom/scaladsl/persistence/CommandEnvelope",
                  Collections.singletonList(LagomScalaDslPersistenceCommand.instance),
                  Collections.<String>emptyList()
              )
              )
              .filterStartsWith("com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                  new LagomTransformerFilter(
                  "Lagom Java DSL Persistence",
                  "lagom-javadsl-persistence",
                  "com/calvotor/cinnamon/akka/pattern/InstrumentedMessageExtractor",
                  "cmnInstrumentedLagomJavaDslPersistenceCommandUnwrapper()Z",
                  "javadsl-persistence",
                  "com/calvotor/lagom/javadsl/persistence/CommandEnvelope",
                  Collections.singletonList(LagomJavaDslPersistenceCommand.instance),
                  Collections.<String>emptyList()
              )
          );

}
