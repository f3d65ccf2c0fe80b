package akka.cluster

/**
 * Template of the marker that the agent adds to Akka's Cluster: accessors with no field behind
 * them, since the agent adds none.
 */
class Cluster {
  def cnmInstrumented: Boolean = true

  def cnmInstrumented_=(instrumented: Boolean): Unit = ()
}
