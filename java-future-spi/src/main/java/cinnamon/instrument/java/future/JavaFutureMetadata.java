/*
 * Stores one opaque value per future in the future's cnmMetadata field: attachTo overwrites it,
 * extractFrom reads it, and removeFrom reads it and then clears it. DEFAULT is a shared instance
 * for callers that need only one slot.
 */
package cinnamon.instrument.java.future;

import java.util.concurrent.CompletableFuture;

public class JavaFutureMetadata {

    public static final JavaFutureMetadata DEFAULT = new JavaFutureMetadata();

    public void attachTo(CompletableFuture<?> future, Object value) {
        future.cnmMetadata = value;
    }

    public Object extractFrom(CompletableFuture<?> future) {
        return future.cnmMetadata;
    }

    public Object removeFrom(CompletableFuture<?> future) {
        Object metadata = future.cnmMetadata;
        future.cnmMetadata = null;
        return metadata;
    }
}
