package com.calvotor.cinnamon.akka.http.scaladsl.client

/**
 * Names the client requests that the current thread makes. The agent gives these methods their
 * work; without it they do nothing.
 */
object Request {
  def setName(name: String): Unit = ()
  def clearName(): Unit = ()
  def currentName(): String = ""
}
