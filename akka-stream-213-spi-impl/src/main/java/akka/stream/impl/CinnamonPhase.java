/*
 * Builds a phase island through the phase's own apply, hands the island-tracking object to cnmInit
 * only when the result is a GraphStageIsland, then returns the island.
 */
package akka.stream.impl;

import akka.stream.ActorMaterializerSettings;
import akka.stream.Attributes;

public class CinnamonPhase {

    public static <M> PhaseIsland<M> apply(final Phase<M> phase, final ActorMaterializerSettings settings, final Attributes attributes, final PhasedFusingActorMaterializer materializer, final String stageName, final IslandTracking islandTracking) {
        final PhaseIsland<M> phaseIsland = phase.apply(settings, attributes, materializer, stageName);
        // Casting through Object lets the generic island be tested and cast to the concrete type.
        if ((Object) phaseIsland instanceof GraphStageIsland) ((GraphStageIsland) (Object) phaseIsland).cnmInit(islandTracking);
        return phaseIsland;
    }
}
