/*
 * Starts this node either alone or as a member of a hot-standby cluster. The no-argument boot
 * reads the cluster section of system.conf and merges it over built-in defaults. It then passes
 * the result to boot(config), which either marks the node active or starts an actor system with an
 * XlCluster extension running a repository sync.
 */
package com.torrotro.deployit.hotstandby

import akka.actor.ActorSystem
import com.typesafe.config.{Config, ConfigFactory}
import com.torrotro.xlplatform.config.ConfigLoader
import com.torrotro.xlplatform.hotstandby.{ClusterConfig, ClusterMode, NodeState, XlCluster}
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.util.Try

@Component
class HotStandbyActorSystem @Autowired()(repositorySyncer: RepositorySyncer) extends Logging {

  def boot(): Unit = {
    val fallbackSettings = ConfigFactory.parseString(
      """
      | name = "xld-hotstandby-cluster"
      | membership {
      |   heartbeat = 10 seconds
      |   ttl = 60 seconds
      | }
      | akka {
      |   actor.provider = "akka.cluster.ClusterActorRefProvider"
      |   cluster.auto-down-unreachable-after = 15s
      | }
      """.stripMargin)

    // If loading system.conf or finding its cluster section fails, an empty config is used, so
    // every setting comes from the defaults.
    val systemClusterConfig = Try {
      ConfigLoader.loadWithDynamic("system.conf").getConfig("cluster")
    }.getOrElse {
      logger.info("No cluster settings found in system.conf - assuming Standalone")
      ConfigFactory.empty()
    }

    // Values from system.conf win, and missing keys such as membership.ttl take the defaults
    // above.
    boot(systemClusterConfig.withFallback(fallbackSettings))
  }

  def boot(config: Config): Unit = {
    val clusterConfig = new ClusterConfig(config)
    logger.info(s"mode is ${clusterConfig.mode}")

    clusterConfig.mode match {
      case ClusterMode.Standalone =>
        // A standalone node has no peers, so it becomes active straight away.
        NodeState.setActive(true)
      case ClusterMode.HotStandby =>
        // The name and the akka settings come from the merged config, so the cluster actor
        // provider applies unless system.conf overrides it.
        val mgmtActorSystem = ActorSystem(clusterConfig.name, clusterConfig.config)
        mgmtActorSystem.registerExtension(new XlCluster(clusterConfig)).start(repositorySyncer.sync())
      // Any other mode stops the boot with an exception.
      case other => throw new IllegalArgumentException(s"Cluster mode $other is not supported.")
    }
  }
}
