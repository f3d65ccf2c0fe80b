package com.calvotor.cinnamon.akka.http.scaladsl.client

import akka.http.instrument.HttpContext

/** Template of the naming API's Request: names the client requests that the current thread makes. */
object Request {
  def setName(name: String): Unit = HttpContext.setClientName(name)
  def clearName(): Unit = HttpContext.setClientName(null)
  def currentName(): String = {
    val name = HttpContext.currentClientName
    if (name == null) "" else name
  }
}
