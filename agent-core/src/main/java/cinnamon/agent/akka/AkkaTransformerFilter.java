/*
 * Decides once, on the first call, whether an Akka module is instrumented and with which
 * transformers. filter checks the module through InstrumentationChecker, reads the Akka version,
 * records the module's version and selects the matching AkkaInstrumenterData. It then copies the
 * module's instrumentation classes from the SPI jar into the resources and lets each
 * TransformerAdder register its transformers. Each resulting transformer is wrapped so its
 * resources fall back to the SPI jar, and once a decision is made, later calls return the empty
 * list.
 */
package cinnamon.agent.akka;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.AkkaManifestInfo;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class AkkaTransformerFilter implements AgentBuilder.TransformerFilter {

  private final static Logger LOG = CoreAgent.getLog(AkkaTransformerFilter.class.getSimpleName());

  /**
   * Set after a completed decision, including a negative one or a caught failure. It is volatile
   * so a flag written by one class-loading thread is seen by others.
   */
  private volatile boolean hasDecided = false;

  private final String moduleName;
  private final String verboseName;
  private final String checkClass;
  private final String checkMethod;
  private final List<TransformerAdder<AkkaInstrumenterData>> transformerAdders;
  private final List<String> instrumentationClasses;

  public AkkaTransformerFilter(String verboseName,
                               String moduleName,
                               String checkClass,
                               String checkMethod,
                               List<TransformerAdder<AkkaInstrumenterData>> transformerAdders,
                               List<String> instrumentationClasses) {
    // Delegates with a null SPI jar name, which selects the core Akka SPI jar.
    this(verboseName, moduleName, checkClass, checkMethod, null, transformerAdders, instrumentationClasses);
  }

  private final String spiJarName;

  public AkkaTransformerFilter(String verboseName,
                               String moduleName,
                               String checkClass,
                               String checkMethod,
                               String spiJarName,
                               List<TransformerAdder<AkkaInstrumenterData>> transformerAdders,
                               List<String> instrumentationClasses) {
    this.verboseName = verboseName;
    this.moduleName = moduleName;
    this.spiJarName = spiJarName;
    this.checkClass = checkClass;
    this.checkMethod = checkMethod;
    this.transformerAdders = transformerAdders;
    this.instrumentationClasses = instrumentationClasses;
  }

  @Override
  public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {

    if (this.hasDecided) {
      return AgentBuilder.EMPTY_TRANSFORMER_LIST;
    }

    List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> transformers = AgentBuilder.EMPTY_TRANSFORMER_LIST;
    try {
      if (InstrumentationChecker.shouldInstrument(moduleName, checkClass, checkMethod, resources, LOG)) {

        // add Akka version/manifest number
        final Optional<Version> akkaVersionOptional = AkkaInstrumenter.getAkkaVersion(resources);
        // This return comes before hasDecided is set, so a later call to filter tries again.
        if (!akkaVersionOptional.isPresent()) {
          LOG.warn("Could not find Akka version. Not instrumenting!");
          return AgentBuilder.EMPTY_TRANSFORMER_LIST;
        }
        final Version akkaVersion = akkaVersionOptional.get();
        // The recorded version comes from AkkaManifestInfo for this module, given the core Akka
        // version.
        final Version instrumentedLibVersion = AkkaManifestInfo.INSTANCE.getVersion(moduleName, akkaVersion);
        CoreAgent.addModuleVersionAndLog(verboseName, moduleName, instrumentedLibVersion);

        AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();

        // add core akka instrumentation
        final AkkaInstrumenterData akkaInstrumenterData = AkkaInstrumenterData.selectFor(akkaVersion, ScalaInstrumenter.getScalaVersion(resources), this.spiJarName);
        if (akkaInstrumenterData != null) {
          LOG.debug("Using " + akkaInstrumenterData);

          for (String instrumentationClass : this.instrumentationClasses) {
            // Instrumentation classes are read from the module's SPI jar, not the selected
            // implementation jar, and are added before any transformer is built.
            resources.addClass(instrumentationClass, JarJar.getResourceAsBytes(akkaInstrumenterData.getSPIJarName(), instrumentationClass + ".class"));
          }

          for (TransformerAdder<AkkaInstrumenterData> transformerAdder : transformerAdders) {
            LOG.trace(() -> "Adding instrumentation " + transformerAdder.getClass().getSimpleName());
            builder = transformerAdder.addTransformers(builder, akkaInstrumenterData);
          }

          // Each mapping keeps its name but gets a copy of its matcher whose transformer applies
          // resourceTransformer first, so the original transformer sees resources that fall back
          // to the SPI jar.
          transformers =
              builder.getTransformers().stream()
                  .map(mapping -> new AgentBuilder.Mapping<>(mapping.name,
                      mapping.value.copy(akkaInstrumenterData.resourceTransformer.andThen(mapping.value.getTransformer()))
                  ))
                  .collect(Collectors.toList());
        } else {
          // No adder has run on this builder, so this returns whatever a new default builder
          // holds.
          transformers = builder.getTransformers();
        }
      }
    } catch (Exception e) {
      // The exception is logged, not rethrown. transformers is still the empty list here, and
      // hasDecided is set below, so a failure is not retried.
      LOG.error("Failed to set up " + moduleName + " instrumentation. Not instrumenting classes!", e);
    }
    hasDecided = true;
    return transformers;
  }
}
