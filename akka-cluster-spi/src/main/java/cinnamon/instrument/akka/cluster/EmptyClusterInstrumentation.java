/*
 * Base for instrumentations that ignore split brain resolver decisions: the callback has an empty
 * body, so subclasses override only what they observe, as NoClusterInstrumentation does with
 * isEnabled.
 */
package cinnamon.instrument.akka.cluster;

import akka.actor.Address;

import java.util.Set;

public abstract class EmptyClusterInstrumentation extends ClusterInstrumentation {

    // ------------------------------------------------------------------------

    @Override
    public void splitBrainResolverDecision(final Address selfAddress,
                                           final String decision,
                                           final Set<Address> nodes,
                                           final Set<Address> unreachableNodes) {
    }
}
