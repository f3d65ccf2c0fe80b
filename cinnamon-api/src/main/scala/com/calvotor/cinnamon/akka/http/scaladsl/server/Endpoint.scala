package com.calvotor.cinnamon.akka.http.scaladsl.server

import akka.http.javadsl.{ model => jm }
import akka.http.scaladsl.model.HttpResponse

/**
 * Names the endpoint of the request that the current thread handles, in place of the name that
 * the path matchers give it. The agent gives these methods their work; without it they do nothing.
 */
object Endpoint {
  def setName(name: String): Unit = ()
  def clearName(): Unit = ()
  def currentName(): String = ""
}

/** Gives a response an endpoint name unless it has one; without the agent the response stays as it is. */
trait EndpointNameDirective {
  def responseWithNameIfEmpty(response: jm.HttpResponse, name: String): HttpResponse =
    response.asInstanceOf[HttpResponse]
}
