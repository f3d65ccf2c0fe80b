/*
 * Checks that the tracer's span wrappers compare by the span they wrap. Each activeSpan call gives
 * a new wrapper object, yet wrappers of one span are equal with equal hash codes, equal the
 * started span, and differ from another span.
 */
package cinnamon.agent.datadog;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

class OTSpanTest {
    @Test
    void wrappersOfTheSameSpanAreEqual() {
        Tracer tracer = GlobalTracer.get();
        Span one = tracer.buildSpan("one").start();
        Span two = tracer.buildSpan("two").start();
        try (Scope scope = tracer.activateSpan(one)) {
            Span active = tracer.activeSpan();
            Span again = tracer.activeSpan();
            // The class name check confirms the agent's wrapper class is the one under test.
            assertEquals("datadog.trace.instrumentation.opentracing32.OTSpan", active.getClass().getName());
            assertNotSame(active, again);
            assertEquals(active, again);
            assertEquals(active.hashCode(), again.hashCode());
            assertEquals(one, active);
            assertNotEquals(one, two);
        } finally {
            one.finish();
            two.finish();
        }
    }
}
