package play.instrument

/** The name that the current thread gives to the Play WS client requests it makes (Request.setName). */
object ClientContext {
  private[this] val names = new ThreadLocal[String]

  def setName(name: String): Unit = names.set(name)

  def clearName(): Unit = names.remove()

  def currentName: String = names.get
}
