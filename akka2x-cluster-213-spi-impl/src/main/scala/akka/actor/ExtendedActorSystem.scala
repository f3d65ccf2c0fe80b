package akka.actor

import cinnamon.instrument.akka.cluster.ClusterInstrumentation

/**
 * Template of the var that the agent adds to Akka's ExtendedActorSystem: the system's
 * ClusterInstrumentation, which InstrumentedActorSystemImpl sets.
 */
abstract class ExtendedActorSystem extends ActorSystem {
  var clusterInstrumentation: ClusterInstrumentation = _
}
