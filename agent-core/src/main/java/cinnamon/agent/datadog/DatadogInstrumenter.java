/*
 * Decides once whether classes under datadog/trace/instrumentation need transforming, based on the
 * attached Datadog agent's version. The first filter call reads the version, picks instrumenter
 * data for it, and lets each transformer adder register its transformers. It then wraps every
 * resulting transformer so the data's resource transformer runs first. Every later call returns
 * the empty list. Versions at or above 0.66.0, or no detected version, produce no data and no
 * added transformers.
 */
package cinnamon.agent.datadog;

import cinnamon.agent.core.CoreAgent;
import cinnamon.agent.core.util.AgentBuilder;
import cinnamon.agent.core.util.ClassBytesLoader;
import cinnamon.agent.core.util.Resources;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.core.util.TransformerFilterAdder;
import cinnamon.agent.core.util.Version;
import cinnamon.agent.datadog.trace.instrumentation.OTSpanInstrumenter;
import cinnamon.shaded.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DatadogInstrumenter {
    public static final TransformerFilterAdder instance = builder -> builder
            .filterStartsWith("datadog/trace/instrumentation", new DatadogTransformerFilter(
                    Collections.singletonList(OTSpanInstrumenter.instance)
            ));

    public static class DatadogTransformerFilter implements AgentBuilder.TransformerFilter {
        private static final Logger LOG = CoreAgent.getLog(DatadogTransformerFilter.class.getSimpleName());

        private final List<TransformerAdder<DatadogInstrumenterData>> transformerAdders;
        /**
         * Set after the first call whatever its outcome, including an exception, so version
         * detection and setup run at most once per filter instance.
         */
        private boolean hasDecided = false;

        public DatadogTransformerFilter(List<TransformerAdder<DatadogInstrumenterData>> transformerAdders) {
            this.transformerAdders = transformerAdders;
        }

        @Override
        public List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> filter(Resources resources, String className) {
            List<AgentBuilder.Mapping<AgentBuilder.TransformerMatcher>> matchers = AgentBuilder.EMPTY_TRANSFORMER_LIST;

            if (hasDecided) {
                return matchers;
            }

            try {
                AgentBuilder.TransformerBuilder transfBuilder = new AgentBuilder.TransformerBuilder.Default();
                Version datadogVersion = getDatadogVersion();
                LOG.info("Datadog version detected: " + datadogVersion);
                DatadogInstrumenterData data = DatadogInstrumenterData.selectFor(datadogVersion);
                if (data != null) {
                    LOG.debug("Using " + data);
                    for (TransformerAdder adder : transformerAdders) {
                        LOG.trace(() -> "Adding instrumentation " + adder.getClass().getSimpleName());
                        transfBuilder = adder.addTransformers(transfBuilder, data);
                    }
                    // Each transformer is copied with data.resourceTransformer.andThen(its own
                    // transformer), keeping its name as the mapping key.
                    matchers = transfBuilder.getTransformers().stream()
                            .map(e -> new AgentBuilder.Mapping<>(e.name, e.value.copy(data.resourceTransformer.andThen(e.value.getTransformer()))))
                            .collect(Collectors.toList());
                } else {
                    // No adder ran, so this is the fresh builder's transformer list.
                    matchers = transfBuilder.getTransformers();
                }
            } catch (Exception e) {
                // Any failure during setup leaves matchers as the empty list, so no Datadog class
                // gets transformed.
                LOG.warn("Failed to set up Datadog trace instrumentation. Not instrumenting the Datadog trace related classes!", e);
            }

            hasDecided = true;
            return matchers;
        }

        /**
         * Returns null when no agent jar reports a version, which selectFor treats as nothing to
         * instrument.
         */
        private static Version getDatadogVersion() {
            return DatadogAgentVersionReader
                    .getDatadogAgentVersion()
                    .map(Version::new)
                    .orElse(null);
        }
    }

    public static final class DatadogInstrumenterData extends ClassBytesLoader {
        private static final Version DATADOG_THAT_DOES_NOT_NEED_INSTRUMENTATION = DatadogVersion.DATADOG_0_66_0;
        private static final Logger LOG = CoreAgent.getLog(DatadogInstrumenterData.class.getSimpleName());

        public DatadogInstrumenterData(String[] jarNames) {
            super(jarNames);
        }

        public static DatadogInstrumenterData selectFor(Version version) {
            // For example, 0.65.0 is below 0.66.0 and gets data, while 0.66.0 and later return
            // null.
            if (version == null || version.isAtLeast(DATADOG_THAT_DOES_NOT_NEED_INSTRUMENTATION)) {
                //no Datadog version detected, or a version that needs no instrumentation
                return null;
            }

            // The single jar name is handed to the ClassBytesLoader constructor.
            return new DatadogInstrumenterData(new String[]{"datadog-trace-spi-impl.jar"});
        }

        //no transformation of inner project classes
        public AgentBuilder.Transformer resourceTransformer = new AgentBuilder.Transformer() {
            // Identity transformer: it returns the transformation and resources unchanged, so
            // chaining it before a transformer leaves that transformer's behaviour as is.
            @Override
            public AgentBuilder.Transformation transform(String path, AgentBuilder.Transformation transformer) throws Exception {
                return transformer;
            }

            @Override
            public Resources resources(Resources resources) {
                return resources;
            }
        };
    }

}
