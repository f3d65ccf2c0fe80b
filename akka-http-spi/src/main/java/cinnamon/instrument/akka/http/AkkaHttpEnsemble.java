/*
 * Combines several enabled Akka HTTP instrumentations into one by fanning each hook out to every
 * member in a fixed dependency-sorted order. create reads the configured class names, builds and
 * filters the instrumentations, and returns a lone survivor directly instead of wrapping it. Each
 * context this ensemble returns is either EMPTY_CONTEXT or an Object[] with one slot per member,
 * where slot i belongs to instrumentations[i]. Later hooks unpack it with getContexts, so every
 * member only ever sees its own context. The request and response modifiers chain, with each
 * member receiving the previous member's output.
 */
package cinnamon.instrument.akka.http;

import akka.actor.ActorSystem;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import cinnamon.shaded.datastructure.Lists;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.util.Try;

public final class AkkaHttpEnsemble extends AkkaHttpInstrumentation {

  /**
   * Throws DisabledException with an empty message when no configured member is enabled.
   * AkkaHttpInstrumentation.create(String, ActorSystem) logs nothing for an empty message and
   * falls back to NoAkkaHttpInstrumentation.
   */
  public static AkkaHttpInstrumentation create(ActorSystem system) throws AkkaHttpInstrumentation.DisabledException {
    List<String> names = system.settings().config().getStringList(AkkaHttpInstrumentation.CONFIG_PATH);
    List<AkkaHttpInstrumentation> instrumentations = new LinkedList<>();
    for (String name : names) {
      AkkaHttpInstrumentation instr = AkkaHttpInstrumentation.create(name, system);
      // Disabled members are dropped here, which is why isEnabled on the ensemble can return true
      // unconditionally.
      if (instr.isEnabled()) {
        instrumentations.add(instr);
      }
    }

    // Orders members by each one's dependencies() list of class names; this order fixes which slot
    // every member owns in all context arrays.
    List<AkkaHttpInstrumentation> sortedInstrumentations =
            Lists.topologicalSortByClassName(instrumentations, AkkaHttpInstrumentation::dependencies);

    if (sortedInstrumentations.isEmpty()) {
      throw new AkkaHttpInstrumentation.DisabledException("");
    } else if (sortedInstrumentations.size() == 1) {
      return sortedInstrumentations.get(0);
    } else {
      return new AkkaHttpEnsemble(sortedInstrumentations);
    }
  }

  /**
   * Members in sorted order; index i here is slot i in every context array built or read below.
   */
  private final AkkaHttpInstrumentation[] instrumentations;
  private final int length;
  /**
   * Shared array of EMPTY_CONTEXT values that getContexts hands out when a hook got no context, so
   * members can still be indexed; nothing in this class writes to it.
   */
  private final Object[] emptyContexts;
  /**
   * True when at least one member enables path directive mapping, computed once in the
   * constructor.
   */
  private final boolean pathDirectiveMapping;

  /**
   * The list order given here becomes slot order; create passes the sorted list.
   */
  public AkkaHttpEnsemble(List<AkkaHttpInstrumentation> instrumentations) {
    this.length = instrumentations.size();
    this.instrumentations = new AkkaHttpInstrumentation[length];
    instrumentations.toArray(this.instrumentations);
    boolean pathDirectiveMapping = false;
    for (AkkaHttpInstrumentation instr : this.instrumentations) {
      pathDirectiveMapping |= instr.isPathDirectiveMappingEnabled();
    }
    this.pathDirectiveMapping = pathDirectiveMapping;
    this.emptyContexts = new Object[length];
    Arrays.fill(this.emptyContexts, AkkaHttpInstrumentation.EMPTY_CONTEXT);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T access(Class<T> cls) {
    // The ensemble is checked first, so asking for AkkaHttpInstrumentation returns the ensemble
    // rather than a member; otherwise the first matching member in sorted order wins.
    if (cls.isInstance(this))
      return (T) this;

    for (int i = 0; i < length; i++) {
      T instr = instrumentations[i].access(cls);
      if (instr != null)
        return instr;
    }
    return null;
  }

  /**
   * Unlike access, this collects every matching member and never includes the ensemble itself; it
   * returns an empty list when none match.
   */
  public <T> List<T> getAll(Class<T> cls) {
    List<T> result = new LinkedList<>();
    for (int i = 0; i < length; i++) {
      T instr = instrumentations[i].access(cls);
      if (instr != null)
        result.add(instr);
    }
    return result;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isPathDirectiveMappingEnabled() {
    return pathDirectiveMapping;
  }

  @Override
  public Object clientPoolStarted(String host, int port, String logHandler, int maxConnections) {
    // The result collapses to EMPTY_CONTEXT (null) when every member returns null, so nothing is
    // carried for idle hooks. For example, members returning null and c give the array [null, c].
    Object[] contexts = new Object[length];
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].clientPoolStarted(host, port, logHandler, maxConnections);
      contexts[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return contexts;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public void clientPoolStopped(Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].clientPoolStopped(contexts[i]);
  }

  @Override
  public Object clientRequest(HttpRequest request, String logHandler) {
    Object[] contexts = new Object[length];
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].clientRequest(request, logHandler);
      contexts[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return contexts;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public Object clientRequestDispatched(HttpRequest request, Object context, Object unwrappedRequest) {
    Object[] contexts = getContexts(context);
    // The unwrapped request is unpacked like a context, so it must be EMPTY_CONTEXT or a
    // per-member array in the same slot order.
    Object[] unwrappedRequests = getContexts(unwrappedRequest);
    Object[] result = new Object[length];
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].clientRequestDispatched(request, contexts[i], unwrappedRequests[i]);
      result[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return result;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public HttpRequest clientModifyRequest(HttpRequest request, Object context) {
    Object[] contexts = getContexts(context);
    HttpRequest res = request;
    for (int i = 0; i < length; i++) {
      // Each member sees the request as left by the previous one, because request is reassigned
      // after each pass, and a null return keeps the prior request. For example, if A adds a
      // header and B returns null, C receives A's request and the result is C's.
      res = instrumentations[i].clientModifyRequest(request, contexts[i]);
      if (res == null) {
        res = request;
      }
      request = res;
    }
    return res;
  }

  @Override
  public Object clientResponse(HttpRequest request, Try<HttpResponse> response, Object context) {
    Object[] contexts = getContexts(context);
    // The array is allocated only when some member returns a context, so the method returns null,
    // which equals EMPTY_CONTEXT, when none do.
    Object[] result = null;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].clientResponse(request, response, contexts[i]);
      if (ctx != null) {
        if (result == null) {
          result = new Object[length];
        }
        result[i] = ctx;
      }
    }
    return result;
  }

  @Override
  public void clientResponseCompleted(Object context) {
    Object[] contexts = getContexts(context);
    // Members finish in reverse sorted order, the opposite of the forward order used by
    // clientRequest and clientResponse.
    for (int i = length - 1; i >= 0; i--) {
      instrumentations[i].clientResponseCompleted(contexts[i]);
    }
  }

  @Override
  public Object serverBound(InetSocketAddress address) {
    Object[] contexts = new Object[length];
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].serverBound(address);
      contexts[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return contexts;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public void serverUnbound(InetSocketAddress address, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].serverUnbound(address, contexts[i]);
  }

  @Override
  public Object serverConnectionStarted(InetSocketAddress remoteAddress, InetSocketAddress localAddress, Object context) {
    Object[] contexts = getContexts(context);
    Object[] result = new Object[length];
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].serverConnectionStarted(remoteAddress, localAddress, contexts[i]);
      result[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return result;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public void serverConnectionEnded(InetSocketAddress remoteAddress, InetSocketAddress localAddress, Object context) {
    Object[] contexts = getContexts(context);
    for (int i = 0; i < length; i++)
      instrumentations[i].serverConnectionEnded(remoteAddress, localAddress, contexts[i]);
  }

  @Override
  public Object serverRequest(HttpRequest request, Object context) {
    Object[] contexts = getContexts(context);
    Object[] result = new Object[length];
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].serverRequest(request, contexts[i]);
      result[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return result;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public Object serverRequestSuspended(HttpRequest request, Object context) {
    Object[] contexts = getContexts(context);
    Object[] result = new Object[length];
    boolean hasContext = false;
    // Suspension runs members in reverse sorted order while serverRequestResumed runs them
    // forward; each result still lands in its own slot i.
    for (int i = length - 1; i >= 0; i--) {
      Object ctx = instrumentations[i].serverRequestSuspended(request, contexts[i]);
      result[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return result;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  @Override
  public Object serverRequestResumed(HttpRequest request, Object context) {
    Object[] contexts = getContexts(context);
    Object[] result = new Object[length];
    boolean hasContext = false;
    for (int i = 0; i < length; i++) {
      Object ctx = instrumentations[i].serverRequestResumed(request, contexts[i]);
      result[i] = ctx;
      hasContext = hasContext || (ctx != null);
    }
    if (hasContext) {
      return result;
    } else {
      return EMPTY_CONTEXT;
    }
  }

  /**
   * Chains the response through members in order; a null return keeps the previous response. Each
   * member gets both the route path and the endpoint name so its own overload picks the path.
   */
  @Override
  public HttpResponse serverResponse(HttpRequest request, HttpResponse response, String routePath, String endpointName, Object reqContext, Object resContext, Object routeContext) {
    Object[] reqContexts = getContexts(reqContext);
    Object[] resContexts = getContexts(resContext);
    Object[] routeContexts = getContexts(routeContext);
    HttpResponse res = response;
    for (int i = 0; i < length; i++) {
      // Passing the running response rather than the original one is what makes members chain. The
      // three contexts are split per slot independently, so any of them may be EMPTY_CONTEXT.
      res = instrumentations[i].serverResponse(request, response, routePath, endpointName, reqContexts[i], resContexts[i], routeContexts[i]);
      if (res == null) {
        res = response;
      }
      response = res;
    }
    return res;
  }

  @Override
  public HttpResponse serverResponse(HttpRequest request, HttpResponse response, String path, Object reqContext, Object resContext, Object routeContext) {
    // overridden but never called in ensemble mode
    return response;
  }

  @Override
  public void serverRequestCompleted(HttpRequest request, Object context) {
    Object[] contexts = getContexts(context);
    // Completion runs in reverse sorted order, mirroring the forward order of serverRequest.
    for (int i = length - 1; i >= 0; i--) {
      instrumentations[i].serverRequestCompleted(request, contexts[i]);
    }
  }

  /**
   * Any other context must be an array produced by this ensemble's own hooks, since callers read
   * slots by index up to length.
   */
  private final Object[] getContexts(Object context) {
    if (context == AkkaHttpInstrumentation.EMPTY_CONTEXT)
      return emptyContexts;
    else
      return (Object[]) context;
  }

}
