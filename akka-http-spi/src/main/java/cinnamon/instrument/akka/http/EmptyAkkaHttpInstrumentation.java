/*
 * Base implementation whose hooks all do nothing: it reports itself enabled with path directive
 * mapping off, returns EMPTY_CONTEXT from every hook that creates a context, and hands requests
 * and responses back unchanged. Subclasses override only the hooks they need.
 */
package cinnamon.instrument.akka.http;

import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import java.net.InetSocketAddress;

import scala.util.Try;

public abstract class EmptyAkkaHttpInstrumentation extends AkkaHttpInstrumentation {
  @Override
  public boolean isEnabled() {
    // A subclass that should be dropped by AkkaHttpEnsemble.create overrides this to return false,
    // as NoAkkaHttpInstrumentation does.
    return true;
  }

  @Override
  public boolean isPathDirectiveMappingEnabled() {
    return false;
  }

  @Override
  public Object clientPoolStarted(String host, int port, String logHandler, int maxConnections) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void clientPoolStopped(Object clientPoolContext) {
  }

  @Override
  public Object clientRequest(HttpRequest request, String logHandler) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object clientRequestDispatched(HttpRequest request, Object requestContext, Object unwrappedRequest) {
    // Passes the incoming context through instead of EMPTY_CONTEXT, so a context created by an
    // overridden clientRequest is not lost at this step.
    return requestContext;
  }

  @Override
  public HttpRequest clientModifyRequest(HttpRequest request, Object clientContext) {
    // Returning the same request, like a null return, leaves an ensemble's modifier chain
    // unchanged.
    return request;
  }

  @Override
  public Object clientResponse(HttpRequest request, Try<HttpResponse> response, Object clientContext) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void clientResponseCompleted(Object responseContext) {
  }

  @Override
  public Object serverBound(InetSocketAddress socket) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void serverUnbound(InetSocketAddress socket, Object context) {
  }

  @Override
  public Object serverConnectionStarted(InetSocketAddress remoteAddress, InetSocketAddress localAddress, Object bindingContext) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public void serverConnectionEnded(InetSocketAddress remoteAddress, InetSocketAddress localAddress, Object connectionContext) {
  }

  @Override
  public Object serverRequest(HttpRequest request, Object connectionContext) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object serverRequestSuspended(HttpRequest request, Object connectionContext) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public Object serverRequestResumed(HttpRequest request, Object connectionContext) {
    return AkkaHttpInstrumentation.EMPTY_CONTEXT;
  }

  @Override
  public HttpResponse serverResponse(HttpRequest request, HttpResponse response, String path, Object requestContext, Object suspendedRequestContext, Object resumedRequestContext) {
    // Returning the same response keeps an ensemble's response chain unchanged at this member.
    return response;
  }

  @Override
  public void serverRequestCompleted(HttpRequest request, Object requestContext) {
  }

}
