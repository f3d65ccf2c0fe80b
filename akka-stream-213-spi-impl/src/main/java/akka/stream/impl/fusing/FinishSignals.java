/*
 * Wraps stage cancellation, completion and failure callbacks with instrumentation hooks taken from
 * the current interpreter's materializer. Each method looks up the materializer. If it reports
 * instrumentation, the method calls a Started hook with the connection and the context stored on
 * it, runs the handler, then calls the matching Completed hook with whatever value the Started
 * hook returned. Without instrumentation the handler is called directly. Exceptions thrown by
 * handlers reach the caller either way.
 */
package akka.stream.impl.fusing;

import akka.stream.Materializer;
import akka.stream.stage.InHandler;
import akka.stream.stage.OutHandler;

public class FinishSignals {

    // === downstream

    public static void downstreamFinish(final OutHandler outHandler, final GraphInterpreter.Connection connection) throws Exception {
        final Materializer mat = currentMaterializer();
        if (mat.cnmHasInstrumentation()) {
            // A null cause marks a plain cancellation, unlike the overload below that passes its
            // Throwable; the returned context is the only thing handed on to the Completed hook.
            final Object context = mat.cnmInstrumentation().onDownstreamFinishStarted(connection, null, connection.cnmCancelContext());
            try {
                outHandler.onDownstreamFinish();
            } finally {
                // Placed in finally so the Completed hook always pairs with Started, even when the
                // handler throws.
                mat.cnmInstrumentation().onDownstreamFinishCompleted(connection, null, context);
            }
        } else {
            outHandler.onDownstreamFinish();
        }
    }

    public static void downstreamFinish(final OutHandler outHandler, final Throwable ex, final GraphInterpreter.Connection connection) throws Exception {
        final Materializer mat = currentMaterializer();
        if (mat.cnmHasInstrumentation()) {
            final Object context = mat.cnmInstrumentation().onDownstreamFinishStarted(connection, ex, connection.cnmCancelContext());
            try {
                outHandler.onDownstreamFinish(ex);
            } finally {
                mat.cnmInstrumentation().onDownstreamFinishCompleted(connection, ex, context);
            }
        } else {
            outHandler.onDownstreamFinish(ex);
        }
    }

    // === upstream


    public static void upstreamFinish(final InHandler inHandler, final GraphInterpreter.Connection connection) throws Exception {
        final Materializer mat = currentMaterializer();
        if (mat.cnmHasInstrumentation()) {
            // Completion reads the connection's complete context, while failure below reads its
            // fail context.
            final Object context = mat.cnmInstrumentation().onUpstreamFinishStarted(connection, connection.cnmCompleteContext());
            try {
                inHandler.onUpstreamFinish();
            } finally {
                mat.cnmInstrumentation().onUpstreamFinishCompleted(connection, context);
            }
        } else {
            inHandler.onUpstreamFinish();
        }
    }

    public static void upstreamFailure(final InHandler inHandler, final Throwable ex, final GraphInterpreter.Connection connection) throws Exception {
        final Materializer mat = currentMaterializer();
        if (mat.cnmHasInstrumentation()) {
            final Object context = mat.cnmInstrumentation().onUpstreamFailureStarted(connection, ex, connection.cnmFailContext());
            try {
                inHandler.onUpstreamFailure(ex);
            } finally {
                mat.cnmInstrumentation().onUpstreamFailureCompleted(connection, ex, context);
            }
        } else {
            inHandler.onUpstreamFailure(ex);
        }
    }

    public static Materializer currentMaterializer() {
        // Resolved on every call through the Scala companion singleton, so this class caches no
        // materializer.
        return GraphInterpreter$.MODULE$.currentInterpreter().materializer();
    }

}
