package com.calvotor.cinnamon.play.scaladsl.client

/** Names the Play WS client requests that the current thread makes, until the name is cleared. The agent
  * puts its own bodies in place of these; without the agent nothing is named and currentName is null. */
object Request {
  def setName(name: String): Unit = ()

  def clearName(): Unit = ()

  def currentName: String = null
}
