package play.api.routing

/** Template of Play's HandlerDef: the agent adds the var cnmEndpointName, the route's endpoint name once the
  * server has worked it out. The case class's verb and path are declared for the server template. */
abstract class HandlerDef {
  var cnmEndpointName: String = _

  def verb: String

  def path: String
}
