/*
 * A disabled, do-nothing instrumentation shared as one instance. Both create methods return it;
 * the ActorSystem variant matches the reflective create(ActorSystem) lookup, and isEnabled is
 * false so the ensemble leaves it out.
 */
package cinnamon.instrument.lagom.projection;

import akka.actor.ActorSystem;

/**
 * A NOP implementation.
 */
public class NoLagomProjectionInstrumentation extends EmptyLagomProjectionInstrumentation {

  private static final LagomProjectionInstrumentation INSTANCE = new NoLagomProjectionInstrumentation();

  public static LagomProjectionInstrumentation create() {
    return INSTANCE;
  }

  public static LagomProjectionInstrumentation create(ActorSystem system) {
    return INSTANCE;
  }

  private NoLagomProjectionInstrumentation() {}

  @Override
  public boolean isEnabled() {
    return false;
  }

}
