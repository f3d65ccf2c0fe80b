package com.calvotor.cinnamon.play.scaladsl.client

import play.instrument.ClientContext

/** Template of the naming API's Request$: the agent puts these bodies in place of the API's own. */
object Request {
  def setName(name: String): Unit = ClientContext.setName(name)

  def clearName(): Unit = ClientContext.clearName()

  def currentName: String = ClientContext.currentName
}
