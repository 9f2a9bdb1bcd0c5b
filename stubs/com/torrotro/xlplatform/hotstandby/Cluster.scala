// Stand-in for the maker's hot-standby library (xlplatform.hotstandby): the cluster settings ("mode",
// "name", the Akka settings) and the cluster extension. This stand-in joins no other node: a node that
// starts the cluster syncs its repository and becomes the active node.
package com.torrotro.xlplatform.hotstandby

import akka.actor.{ExtendedActorSystem, Extension, ExtensionId}
import com.typesafe.config.Config

class ClusterConfig(val config: Config) {
  def mode: ClusterMode = if (config.hasPath("mode")) ClusterMode.valueOf(config.getString("mode")) else ClusterMode.Standalone
  def name: String = config.getString("name")
}

class XlCluster(clusterConfig: ClusterConfig) extends ExtensionId[XlClusterNode] {
  override def createExtension(system: ExtendedActorSystem): XlClusterNode = new XlClusterNode(clusterConfig)
}

class XlClusterNode(val clusterConfig: ClusterConfig) extends Extension {
  def start(sync: => Unit): Unit = {
    sync
    NodeState.setActive(true)
  }
}
