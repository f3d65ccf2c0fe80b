/*
 * Registers one transformer for the opentracing32 OTSpan class, passing the equals and hashCode
 * method descriptors to Helpers.addMethods with the selected Datadog data.
 */
package cinnamon.agent.datadog.trace.instrumentation;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.datadog.DatadogInstrumenter;

public class OTSpanInstrumenter {
    public static final TransformerAdder<DatadogInstrumenter.DatadogInstrumenterData> instance = (builder, data) -> builder
            .transform("datadog/trace/instrumentation/opentracing32/OTSpan",
                    Helpers.addMethods(data, "equals(Ljava/lang/Object;)Z", "hashCode()I"));
}
