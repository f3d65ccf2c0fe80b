/*
 * Lets several users share the single cnmMetadata field by keeping an Object[] of length size
 * there, with each instance owning the slot at its index.
 */
package cinnamon.instrument.java.future;

import java.util.concurrent.CompletableFuture;

public final class JavaFutureMultiMetadata extends JavaFutureMetadata {
    public final int index;
    public final int size;

    public JavaFutureMultiMetadata(int index, int size) {
        this.index = index;
        this.size = size;
    }

    @Override
    public void attachTo(CompletableFuture<?> future, Object value) {
        Object values = super.extractFrom(future);
        // Anything that is not an array, including a value stored through plain
        // JavaFutureMetadata, is replaced by a new array. For example, index 1 and size 3 on a
        // fresh future stores [null, value, null].
        if (values instanceof Object[]) {
            ((Object[]) values)[index] = value;
        } else {
            values = new Object[size];
            ((Object[]) values)[index] = value;
            super.attachTo(future, values);
        }
    }

    @Override
    public Object extractFrom(CompletableFuture<?> future) {
        Object value = super.extractFrom(future);
        // If no array is present, no slot exists yet, so null is returned.
        return value instanceof Object[] ? ((Object[]) value)[index] : null;
    }

    @Override
    public Object removeFrom(CompletableFuture<?> future) {
        Object value = super.extractFrom(future);
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            Object v = values[index];
            // Only this slot is cleared; the array stays attached for the other indexes.
            values[index] = null;
            return v;
        }
        return null;
    }
}
