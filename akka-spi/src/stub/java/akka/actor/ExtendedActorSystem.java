package akka.actor;

import cinnamon.instrument.akka.ActorInstrumentation;

/**
 * Compile-only view of Akka's ExtendedActorSystem with the member that the agent adds to it (the
 * akka26x-213-spi-impl template akka.actor.ExtendedActorSystem), so that the SPI can call it. Found through
 * the source path only; not compiled into the jar.
 */
public abstract class ExtendedActorSystem extends ActorSystem {

    public abstract ActorInstrumentation instrumentation();

    public abstract DynamicAccess dynamicAccess();
}
