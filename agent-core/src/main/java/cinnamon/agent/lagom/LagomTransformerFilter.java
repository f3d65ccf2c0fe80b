/*
 * Makes a one-time decision about instrumenting one Lagom module and returns the transformers for
 * it. filter gates on InstrumentationChecker, detects the Lagom version with getLagomVersion,
 * optionally requires a further class, and records module versions. It then asks
 * LagomInstrumenterData.selectFor for the jar that matches the Lagom and Scala versions. With a
 * match it copies each helper class from the SPI jar into resources and runs the
 * TransformerAdders. Every outcome, including failure, ends with hasDecided set, so later calls
 * return an empty list.
 */
package cinnamon.agent.lagom;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.InstrumentationChecker;
import cinnamon.agent.core.util.JarJar;
import cinnamon.agent.core.util.LagomManifestInfo;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.core.util.VersionReader;
import cinnamon.agent.scala.ScalaInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LagomTransformerFilter implements AgentBuilder.TransformerFilter {
  private static final Logger LOG = CoreAgent.getLog();

  private final String verboseName;
  private final String moduleName;
  private final String checkClass;
  private final String checkMethod;
  private final String spiJarName;
  private final String checkLagomClass;
  private final List<TransformerAdder<LagomInstrumenterData>> transformerAdders;
  private final List<String> instrumentationClasses;
  /**
   * Written only at the end of filter, after success, rejection or exception alike, so the
   * decision is made at most once per successful or failed attempt.
   */
  private volatile boolean hasDecided = false;

  public LagomTransformerFilter(String verboseName,
                                String moduleName,
                                String checkClass,
                                String checkMethod,
                                String spiJarName,
                                String checkLagomClass,
                                List<TransformerAdder<LagomInstrumenterData>> transformerAdders,
                                List<String> instrumentationClasses) {
    this.verboseName = verboseName;
    this.moduleName = moduleName;
    this.checkClass = checkClass;
    this.checkMethod = checkMethod;
    this.spiJarName = spiJarName;
    this.checkLagomClass = checkLagomClass;
    this.transformerAdders = transformerAdders;
    this.instrumentationClasses = instrumentationClasses;
  }

  @Override
  public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String typeName) {
    if (hasDecided) return AgentBuilder.EMPTY_TRANSFORMER_LIST;

    List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> resultList = AgentBuilder.EMPTY_TRANSFORMER_LIST;
    try {
      if (InstrumentationChecker.shouldInstrument(moduleName, checkClass, checkMethod, resources, LOG)) {
        Optional<Version> optVersion = getLagomVersion(resources);
        if (!optVersion.isPresent()) {
          LOG.debug("Lagom binaries are not detected. Skipping " + moduleName + "instrumentation!");
        } else {
          // A null checkLagomClass skips the extra presence check and counts as passed.
          boolean checked = checkLagomClass == null || InstrumentationChecker.checkClassPresence(
            moduleName, checkLagomClass, resources, LOG
          );
          if (checked) {
            Version lagomVersion = optVersion.get();
            // Records both the generic "lagom" version and the module-specific one.
            CoreAgent.addModuleVersion("lagom", lagomVersion.toString());
            CoreAgent.addModuleVersionAndLog(verboseName, moduleName, lagomVersion);

            AgentBuilder.TransformerBuilder builder = new AgentBuilder.TransformerBuilder.Default();
            Version scalaVersion = ScalaInstrumenter.getScalaVersion(resources);
            LagomInstrumenterData instrumenterData = LagomInstrumenterData.selectFor(lagomVersion, scalaVersion, spiJarName);

            if (instrumenterData != null) {
              LOG.debug("Using " + instrumenterData);
              for (String instrumentationClass : instrumentationClasses) {
                // The helper classes are registered before the adders run, so matching and
                // transformation can resolve them from resources.
                resources.addClass(
                    instrumentationClass,
                    JarJar.getResourceAsBytes(instrumenterData.getSPIJarName(), instrumentationClass + ".class")
                );
              }
              builder = addTransformers(builder, instrumenterData, transformerAdders);
            }
            // With no instrumenter data this is the untouched builder, so no adders contribute.
            resultList = builder.getTransformers();
          }
        }
      }
    } catch (Exception e) {
      // Logs the check inputs and the resources before the failure, to show which setup failed.
      LOG.warn("[" + checkClass + "][" + checkMethod + "][" + resources + "]");
      LOG.warn("Failed to set up " + moduleName + " instrumentation. Not instrumenting classes!", e);
    }
    hasDecided = true;
    return resultList;
  }

  private AgentBuilder.TransformerBuilder addTransformers(AgentBuilder.TransformerBuilder builder,
                                                          LagomInstrumenterData instrumenterData,
                                                          List<TransformerAdder<LagomInstrumenterData>> transformerAdders) {
    for (TransformerAdder<LagomInstrumenterData> adder : transformerAdders) {
      LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
      builder = adder.addTransformers(builder, instrumenterData);
    }
    return builder;
  }

  // extract version from Lagom's Version, if possible,
  // otherwise detect using the old way
  public static Optional<Version> getLagomVersion(Resources resources) {
    // looking for com/calvotor/lagom/core/LagomVersion$.class
    // but grabbing the static "current" field, instead.
    VersionReader reader =
      new VersionReader("com/calvotor/lagom/core/LagomVersion$.class", "current");
    // The value read from the static field wins; only when it is absent does the legacy lookup
    // run, and Optional.ofNullable turns its null into an empty result.
    Optional<Version> result = reader.readFrom(resources);
    if (result.isPresent())
      return result;
    else
      return Optional.ofNullable(legacyResourceVersion(resources));
  }

  private static Version legacyResourceVersion(Resources resources) {
    // Greedy matching puts the group after the last hyphen before ".jar"; for
    // lib/lagom-api_2.12-1.5.4.jar the group is 1.5.4.
    Pattern JAR_NAME_PATTERN = Pattern.compile("lagom-api_.*-(.*)\\.jar");

    // The manifest entry is tried first; the jar path of a known class is consulted only when the
    // manifest yields nothing.
    return LagomManifestInfo.INSTANCE.getVersion("lagom-api")
            .orElseGet(() -> {
              String resourcePath = resources.getResourcePath(
                "com/calvotor/lagom/internal/api/Execution$.class"
              );
              if (resourcePath != null) {
                Matcher m = JAR_NAME_PATTERN.matcher(resourcePath);
                if (m.find()) {
                  String result = m.group(1);
                  LOG.debug(() -> "Extracted version [" + result + "] from JAR name: " + "lagom-api" + " - " + m.group(0));
                  return new Version(result);
                }
              }
              // Null when the class has no resource path or the path does not match the jar-name
              // pattern.
              return null;
            });
  }
}
