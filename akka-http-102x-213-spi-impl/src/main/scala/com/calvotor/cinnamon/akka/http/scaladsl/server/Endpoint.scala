package com.calvotor.cinnamon.akka.http.scaladsl.server

import akka.http.instrument.HttpContext
import akka.http.javadsl.{ model => jm }
import akka.http.scaladsl.model.HttpResponse

/** Template of the naming API's Endpoint: names the request that the current thread handles. */
object Endpoint {
  def setName(name: String): Unit = HttpContext.setEndpointName(name)
  def clearName(): Unit = HttpContext.setEndpointName("")
  def currentName(): String = HttpContext.endpointName
}

/** Template of the naming API's EndpointNameDirective: a response gets a name unless it has one. */
trait EndpointNameDirective {
  def responseWithNameIfEmpty(response: jm.HttpResponse, name: String): HttpResponse =
    HttpResponse.cnmWithNameIfEmpty(response, name)
}
