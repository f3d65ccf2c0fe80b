/*
 * Reports each split brain resolver decision to cluster instrumentation. After
 * OriginalMethod.callVoid returns, the hook collects the addresses of the strategy's members and
 * unreachable nodes. It passes them, with the decision text and this node's address, to the actor
 * system's ClusterInstrumentation. Exceptions thrown while reporting are caught and logged as a
 * warning, with standard error as a fallback.
 */
package akka.cluster.sbr

import java.util

import akka.actor.{ActorContext, ActorSystemImpl, Address}
import akka.cluster.sbr.DowningStrategy.Decision
import akka.cluster.{ClusterSettings, UniqueAddress}
import akka.event.{Logging, LogSource}
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.cluster.ClusterInstrumentation

abstract class SplitBrainResolverInstrumentation {

  // Supplied by the instrumented class at runtime
  def strategy: DowningStrategy = ???
  def selfUniqueAddress: UniqueAddress
  def context: ActorContext = ???

  /**
   * Does nothing beyond the original call when the system has no instrumentation or it is
   * disabled.
   */
  def aroundObserveDecision(decision: Decision, nodesToDown: Set[UniqueAddress], unreachableDataCenters: Set[ClusterSettings.DataCenter]): Unit = {
    OriginalMethod.callVoid()

    try {
      val systemImpl = context.system.asInstanceOf[ActorSystemImpl]
      val instrumentation: ClusterInstrumentation = systemImpl.clusterInstrumentation

      if (instrumentation != null) {
        if (instrumentation.isEnabled) {
          // Addresses are copied into java HashSets, so nodes that share an address collapse into
          // one entry.
          val memberAddresses = new util.HashSet[Address]()

          val membersIterator = strategy.members.iterator
          while (membersIterator.hasNext) {
            val member = membersIterator.next()
            memberAddresses.add(member.address)
          }

          val unreachableIterator = strategy.unreachable.iterator
          val unreachableAddresses = new util.HashSet[Address]()
          while (unreachableIterator.hasNext) {
            val node = unreachableIterator.next()
            unreachableAddresses.add(node.address)
          }

          instrumentation.splitBrainResolverDecision(
            selfUniqueAddress.address,
            decision.toString,
            memberAddresses,
            unreachableAddresses
          )
        }
      }
    } catch {
      case e: Throwable =>
        val systemImpl = context.system.asInstanceOf[ActorSystemImpl]
        val logMessage = s"Exception in instrumented code. " +
          s"Make sure that the Calvotor Telemetry version is compatible with the Akka version. $e"

        // Logging can itself fail, so the nested catch prints the message to standard error
        // instead.
        try {
          Logging(systemImpl, this.getClass)(LogSource.fromAnyClass).warning(logMessage)
        } catch {
          case _: Throwable => System.err.println(logMessage)
        }
    }
  }

}
