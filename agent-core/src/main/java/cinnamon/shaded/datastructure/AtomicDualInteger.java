/*
 * Packs two ints into one atomic long, so both halves are read or replaced together by a single
 * compare-and-set.
 */
package cinnamon.shaded.datastructure;

import java.util.concurrent.atomic.AtomicLong;

public final class AtomicDualInteger extends AtomicLong {

    public AtomicDualInteger(final int hi, final int lo) {
        super(encode(hi, lo));
    }

    public AtomicDualInteger() {
        this(0, 0);
    }

    public int getHi() {
        return hi(get());
    }

    public int getLo() {
        return lo(get());
    }

    /**
     * expected is the whole encoded long, normally taken from get(), and not a hi/lo pair.
     */
    public boolean compareAndSet(final long expected, final int hi, final int lo ) {
        return compareAndSet(expected, encode(hi, lo));
    }

    public static long encode(final int hi, final int lo) {
        // hi goes into the upper 32 bits, lo (without sign extension) into the lower 32 bits
        return (((long) hi) << 32) | (lo & 0xffffffffL);
   }

    public static int hi(final long encoded) {
        // The arithmetic shift restores hi's sign. For example, encode(-1, 5) decodes to hi -1 and
        // lo 5.
        return (int)(encoded >> 32);
    }

    public static int lo(final long encoded) {
        return(int)(encoded);
    }
}
