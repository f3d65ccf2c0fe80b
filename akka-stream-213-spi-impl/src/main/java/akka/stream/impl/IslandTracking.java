package akka.stream.impl;

import akka.stream.ActorMaterializerSettings;
import akka.stream.Attributes;
import akka.stream.Graph;
import scala.collection.immutable.Map;

/**
 * Template of IslandTracking: the constructor that also takes the graph being materialized
 * reports the materialization, and its context is kept for the islands; the end of
 * allNestedIslandsReady reports that the materialization is done.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class IslandTracking {

  private Object cnmMaterializeContext;

  public Object cnmMaterializeContext() {
    return cnmMaterializeContext;
  }

  public void cnmMaterializeContext_$eq(Object context) {
    cnmMaterializeContext = context;
  }

  /** The host constructor (not copied). */
  public IslandTracking(Map phases, ActorMaterializerSettings settings, Attributes attributes, Phase defaultPhase,
                        PhasedFusingActorMaterializer materializer, String islandNamePrefix) {
  }

  public IslandTracking(Map phases, ActorMaterializerSettings settings, Attributes attributes, Phase defaultPhase,
                        PhasedFusingActorMaterializer materializer, String islandNamePrefix, Graph graph) {
    this(phases, settings, attributes, defaultPhase, materializer, islandNamePrefix);
    if (materializer.cnmHasInstrumentation()) {
      cnmMaterializeContext_$eq(materializer.cnmInstrumentation().materializationStarted(graph, materializer));
    }
  }

  /** Host member (not copied). */
  public PhasedFusingActorMaterializer materializer() {
    return null;
  }

  /** Inserted before the return of allNestedIslandsReady; uses no local variable. */
  public void afterAllNestedIslandsReady() {
    if (materializer().cnmHasInstrumentation()) {
      materializer().cnmInstrumentation().materializationCompleted(cnmMaterializeContext());
    }
  }
}
