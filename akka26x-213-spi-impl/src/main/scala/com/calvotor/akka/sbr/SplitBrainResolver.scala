package com.calvotor.akka.sbr

import akka.actor.ActorSystem
import akka.cluster.{ Member, UniqueAddress }

import scala.collection.immutable

/**
 * Template of the commercial split brain resolver's Strategy (the application brings the module):
 * the agent adds its _actorSystem field and accessors to that class. The other members are the
 * ones the akka.sbr templates use.
 */
object SplitBrainResolver {
  trait Decision

  abstract class Strategy {
    var _actorSystem: ActorSystem = _

    def nodes: immutable.Set[UniqueAddress]

    def unreachable: immutable.Set[UniqueAddress]

    def members: immutable.SortedSet[Member]
  }
}
