/*
 * Disabled placeholder used as the fallback target; create returns one shared instance whose
 * isEnabled reports false, so ClusterEnsemble drops it and ClusterInstrumentation.isEnabled
 * returns false.
 */
package cinnamon.instrument.akka.cluster;

public final class NoClusterInstrumentation extends EmptyClusterInstrumentation {

    public static ClusterInstrumentation create() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------------

    private final static ClusterInstrumentation INSTANCE = new NoClusterInstrumentation();

    private NoClusterInstrumentation() {
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean isEnabled() {
        return false;
    }
}
