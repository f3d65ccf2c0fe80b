package akka.actor

import cinnamon.instrument.akka.persistence.AkkaPersistenceInstrumentation

/**
 * Template: the body of initializeAkkaPersistenceInstrumentation is inserted into the
 * ActorSystemImpl constructor right after `scheduler` is assigned. It uses no local variables,
 * since the constructor's own arguments share the slots.
 */
class InstrumentedActorSystemImpl extends ActorSystemImpl(null, null, null, null, null, null) {

  def initializeAkkaPersistenceInstrumentation(): Unit =
    akkaPersistenceInstrumentation = AkkaPersistenceInstrumentation.createFor(this)
}
