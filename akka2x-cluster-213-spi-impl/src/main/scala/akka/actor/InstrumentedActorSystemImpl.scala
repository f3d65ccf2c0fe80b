package akka.actor

import cinnamon.instrument.akka.cluster.ClusterInstrumentation

class InstrumentedActorSystemImpl extends ActorSystemImpl(null, null, null, null, null, null) {

  /**
   * Runs in the ActorSystemImpl constructor once the scheduler is set: the instrumentations named
   * in akka.cluster.instrumentations, or the disabled one.
   */
  def initializeClusterInstrumentation(): Unit = {
    clusterInstrumentation = ClusterInstrumentation.createFor(this)
  }
}
