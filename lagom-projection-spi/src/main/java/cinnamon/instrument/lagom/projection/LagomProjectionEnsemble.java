/*
 * Combines several projection instrumentations so callers see a single
 * LagomProjectionInstrumentation. create builds the enabled members named in config, orders them
 * by their declared dependencies, and then either throws, returns the lone member, or wraps them
 * all. Each interception call goes to every member in that order. The per-member contexts travel
 * as one Object[] indexed like the members, which collapses to EMPTY_CONTEXT (null) when every
 * entry is null.
 */
package cinnamon.instrument.lagom.projection;

import akka.actor.ActorSystem;

import cinnamon.shaded.datastructure.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LagomProjectionEnsemble extends LagomProjectionInstrumentation {

  /**
   * Creates an ensemble of instrumentations based on configuration.
   */
  public static LagomProjectionInstrumentation create(ActorSystem system) throws DisabledException {

    List<String> instrumentationNames = system.settings().config().getStringList(CONFIG_PATH);
    // Instantiate instrumentations
    List<LagomProjectionInstrumentation> instrumentations = new LinkedList<>();
    for (String instrumentationName : instrumentationNames) {
      // The reflective factory falls back to the disabled no-op instance when a class cannot be
      // created, so the isEnabled check below drops it.
      LagomProjectionInstrumentation instrumentation = create(instrumentationName, system);
      if (instrumentation.isEnabled()) {
        instrumentations.add(instrumentation);
      }
    }

    // Determine the instrumentation order
    List<LagomProjectionInstrumentation> sorted =
      Lists.topologicalSortByClassName(instrumentations, LagomProjectionInstrumentation::dependencies);

    if (sorted.isEmpty()) {
      // The reflective factory skips its info log for an empty message and falls back to the no-op
      // instance.
      throw new DisabledException("");
    } else if (sorted.size() == 1) {
      return sorted.get(0); // No need for an ensemble when there is only one instrumentation enabled in total
    } else {
      return new LagomProjectionEnsemble(sorted);
    }
  }

  private final LagomProjectionInstrumentation[] instrumentations;

  private final Object[] emptyContexts;

  private final int length;

  /**
   * Members keep the sorted list order. emptyContexts holds one null per member, so a collapsed
   * context can be indexed like a real one.
   */
  public LagomProjectionEnsemble(List<LagomProjectionInstrumentation> instrumentations) {
    this.length = instrumentations.size();
    this.instrumentations = new LagomProjectionInstrumentation[length];
    instrumentations.toArray(this.instrumentations);

    this.emptyContexts = new Object[length];
    Arrays.fill(this.emptyContexts, EMPTY_CONTEXT);
  }

  /**
   * Returns the requested instrumentation. If it is not found, returns null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T access(Class<T> classRef) {
    // The ensemble matches first, so asking for LagomProjectionInstrumentation returns the
    // ensemble itself. Otherwise the first member in sorted order that matches wins.
    if (classRef.isInstance(this)) {
      return (T) this;
    } else {
      for (int i = 0; i < length; i++) {
        T instrumentation = instrumentations[i].access(classRef);
        if (instrumentation != null) {
          return instrumentation;
        }
      }
    }
    return null;
  }

  /**
   * Returns all the instrumentations of the given type. If not found any, returns empty list.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> getAll(Class<T> classRef) {
    // Unlike access, this collects every matching member and never includes the ensemble itself.
    List<T> list = new LinkedList<>();
    for (int i = 0; i < length; i++) {
      T instrumentation = instrumentations[i].access(classRef);
      if (instrumentation != null) {
        list.add(instrumentation);
      }
    }
    return list;
  }

  //
  // INTERCEPTION
  //

  private final Object[] getContexts(Object context) {
    if (context == EMPTY_CONTEXT) { // An empty context stands for one empty context per instrumentation
      return emptyContexts;
    } else {
      return (Object[]) context;
    }
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public Object startProcessing(String processId) {
    Object[] contexts = new Object[length];

    // For example, two members returning null and X give [null, X]. If both return null, the
    // result is EMPTY_CONTEXT and the array is dropped.
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].startProcessing(processId);
      contexts[i] = ctx;
      hasContext |= ctx != null;
    }

    if (hasContext) {
      return contexts;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public Object afterUserFlow(long offset, String processId, String flowName, Object context) {
    // The context must be null or an array built by this ensemble with one slot per member; any
    // other object fails the cast.
    Object[] contexts = getContexts(context);
    Object[] returnValues = new Object[length];

    boolean hasReturnValues = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].afterUserFlow(offset, processId, flowName, contexts[i]);
      returnValues[i] = ctx;
      hasReturnValues |= ctx != null;
    }

    if (hasReturnValues) {
      return returnValues;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public void failed(String processId, String flowName, Throwable cause) {
    // No context exists on failure, so each member is told directly, in dependency order.
    for (int i = 0; i < length; i++) {
      instrumentations[i].failed(processId, flowName, cause);
    }
  }

  @Override
  public void completedProcessing(long offset, String processId, String flowName, Object context) {
    // The context is the value returned by afterUserFlow, expanded back to one entry per member.
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++) {
      instrumentations[i].completedProcessing(offset, processId, flowName, contexts[i]);
    }
  }

}
