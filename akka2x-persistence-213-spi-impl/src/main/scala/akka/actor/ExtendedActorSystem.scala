package akka.actor

import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the agent copies the field `akkaPersistenceInstrumentation` and its accessor and
 * mutator into the host's ExtendedActorSystem. Only those members are declared here.
 */
abstract class ExtendedActorSystem extends ActorSystem {
  var akkaPersistenceInstrumentation: AkkaPersistenceInstrumentation = _
}
