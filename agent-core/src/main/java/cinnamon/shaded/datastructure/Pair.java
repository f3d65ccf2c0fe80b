package cinnamon.shaded.datastructure;

/**
 * Two values held together, such as a constructor parameter type and its argument.
 */
public final class Pair<A, B> {
    public final A v1;
    public final B v2;

    private Pair(final A v1, final B v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public static <A, B> Pair<A, B> of(final A v1, final B v2) {
        return new Pair<>(v1, v2);
    }
}
