package datadog.trace.instrumentation.opentracing32;

import datadog.trace.bootstrap.instrumentation.api.AgentSpan;

/**
 * Template for the Datadog agent's OTSpan: its equals and hashCode are copied into that class, so
 * two wrappers of the same span are equal.
 */
class OTSpan {
    private final AgentSpan delegate;

    OTSpan(AgentSpan delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OTSpan && delegate.equals(((OTSpan) other).delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }
}
