/*
 * Checks that LagomProjectionEnsemble passes each callback on to every member, handing each member
 * only the context that member returned earlier, and that it turns a set of all-null member
 * contexts into EMPTY_CONTEXT.
 */
package cinnamon.instrument.lagom.projection;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class LagomProjectionEnsembleTest {

    /** Records the contexts it is handed; its own contexts carry its name, or none if it has no name. */
    static class Member extends EmptyLagomProjectionInstrumentation {
        final String name;
        /**
         * Contexts received, in call order: the afterUserFlow entry comes before the
         * completedProcessing entry.
         */
        final List<Object> seen = new ArrayList<>();

        Member(String name) {
            this.name = name;
        }

        @Override
        public Object startProcessing(String processId) {
            return name;
        }

        @Override
        public Object afterUserFlow(long offset, String processId, String flowName, Object context) {
            seen.add(context);
            // Returning a separate "-flow" context lets the test tell that completedProcessing
            // receives the afterUserFlow result and not the start context.
            return name == null ? null : name + "-flow";
        }

        @Override
        public void completedProcessing(long offset, String processId, String flowName, Object context) {
            seen.add(context);
        }
    }

    @Test
    void eachMemberGetsItsOwnContextAndNoContextsAtAllAreNone() {
        final Member a = new Member("a");
        final Member b = new Member(null);
        final LagomProjectionEnsemble ensemble = new LagomProjectionEnsemble(Arrays.asList(a, b));
        final Object started = ensemble.startProcessing("orders");
        // The started context is an array in member order: "a" from a, then null from b, so a set
        // with one non-null member stays an array.
        assertArrayEquals(new Object[]{"a", null}, (Object[]) started);
        ensemble.completedProcessing(1L, "orders", "OrderEvent", ensemble.afterUserFlow(1L, "orders", "OrderEvent", started));
        // a sees its start context "a" in afterUserFlow, then its own "a-flow" in
        // completedProcessing.
        assertEquals(Arrays.asList("a", "a-flow"), a.seen);
        assertEquals(Arrays.asList(null, null), b.seen);

        final LagomProjectionEnsemble unnamed = new LagomProjectionEnsemble(Arrays.asList(new Member(null), b));
        // Both members return null, so the ensemble must return the shared EMPTY_CONTEXT instance,
        // compared by identity, and not an array of nulls.
        assertSame(LagomProjectionInstrumentation.EMPTY_CONTEXT, unnamed.startProcessing("orders"));
        assertSame(LagomProjectionInstrumentation.EMPTY_CONTEXT, unnamed.afterUserFlow(1L, "orders", "OrderEvent", null));
    }
}
