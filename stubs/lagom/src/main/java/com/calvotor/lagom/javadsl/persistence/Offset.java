// Stand-in for the maker's Lagom 1.6 Java DSL Offset, which cannot be had: the offset of an event in
// the journal, a sequence number, a time-based UUID or none.
package com.calvotor.lagom.javadsl.persistence;

import java.util.UUID;

public abstract class Offset {

    public static final Offset NONE = new NoOffset();

    public static final class Sequence extends Offset {
        public final long value;

        public Sequence(long value) {
            this.value = value;
        }
    }

    public static final class TimeBasedUUID extends Offset {
        public final UUID value;

        public TimeBasedUUID(UUID value) {
            this.value = value;
        }
    }

    static final class NoOffset extends Offset {
    }
}
