package com.calvotor.lagom.internal.spi.projection.common;

import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;

import cinnamon.instrument.lagom.projection.LagomProjectionInstrumentation;

import com.typesafe.config.Config;

import java.util.Collections;
import java.util.List;

public class InstrumentedOffset {

  /**
   * Searches for the Lagom Projection instrumentation on an actor system or creates a
   * new one and stores it on the actor system.
   */
  public static final LagomProjectionInstrumentation findInstrumentation(ActorSystem system) {

    // Search instrumentation on actor system
    ExtendedActorSystem eas = (ExtendedActorSystem) system;
    // Cached on the actor system so every projection shares one instrumentation per system.
    LagomProjectionInstrumentation instrumentation = (LagomProjectionInstrumentation) eas.lagomProjectionInstrumentation();

    if (instrumentation == null) {

      // Obtain requested instrumentations from config
      Config config = eas.settings().config();
      List<String> instrumentationNames = Collections.emptyList();
      // Missing config path means no instrumentations, giving the no-op instance.
      if (config.hasPath(LagomProjectionInstrumentation.CONFIG_PATH)) {
        instrumentationNames = config.getStringList(LagomProjectionInstrumentation.CONFIG_PATH);
      }

      synchronized (eas) {
        // Checked again under the lock so concurrent callers create and store only one
        // instrumentation.
        if (eas.lagomProjectionInstrumentation() == null) {
          // Create instrumentation and store it on the actor system
          instrumentation = LagomProjectionInstrumentation.create(instrumentationNames, eas);
          eas.lagomProjectionInstrumentation_$eq(instrumentation);
        } else { // Previous instrumentation already created in another thread
          instrumentation = (LagomProjectionInstrumentation) eas.lagomProjectionInstrumentation();
        }
      }
    }

    return instrumentation;
  }

}
