/*
 * Abstract base that lets each offset instance carry a projection instrumentation object, an
 * untyped context object and an event creation timestamp, each stored and returned by plain
 * setters and getters without checks.
 */
package com.calvotor.lagom.javadsl.persistence;

import cinnamon.instrument.lagom.projection.LagomProjectionInstrumentation;

public abstract class Offset {
    /**
     * Both instrumentation fields stay null until their setters run, and setting null is accepted.
     */
    private LagomProjectionInstrumentation _cnmInstrumentation = null;
    private Object _cnmInstrumentationContext = null;
    /**
     * Holds -1 until setEventCreationTimestamp assigns a value; any long, including negatives, is
     * stored as given.
     */
    private long _eventCreationTimestamp = -1L;

    public LagomProjectionInstrumentation getInstrumentation() {
        return _cnmInstrumentation;
    }
    public void setInstrumentation(LagomProjectionInstrumentation instrumentation) {
        this._cnmInstrumentation = instrumentation;
    }

    public Object getInstrumentationContext() {
        return _cnmInstrumentationContext;
    }
    public void setInstrumentationContext(Object context) {
        this._cnmInstrumentationContext = context;
    }

    public long getEventCreationTimestamp() {
        return _eventCreationTimestamp;
    }
    public void setEventCreationTimestamp(long ts) {
        this._eventCreationTimestamp = ts;
    }
}
