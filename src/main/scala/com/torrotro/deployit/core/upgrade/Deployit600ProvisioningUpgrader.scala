/*
 * Checks for provisioning CIs under three fixed roots before the deployit 6.0 upgrade. doUpgrade
 * reads each root and gathers its direct children with getNodes. If no children are found, it
 * deletes the roots and returns true. Otherwise it logs the blocking CIs and throws
 * UpgradeException.
 */
package com.torrotro.deployit.core.upgrade

import javax.jcr.Node

import com.torrotro.deployit.server.api.repository.RawRepository
import com.torrotro.deployit.server.api.upgrade.{JcrUpgrade, UpgradeException, Version}
import grizzled.slf4j.Logging
import org.springframework.stereotype.Component

import scala.util.{Success, Try}

@Component
class Deployit600ProvisioningUpgrader extends JcrUpgrade with Logging {
  override def upgradeVersion(): Version = Version.valueOf("deployit", "6.0")

  override def doUpgrade(repository: RawRepository): Boolean = {
    val provisioningCiRootes: List[String] = List("/Blueprints", "/Providers", "/ProvisioningEnvironments")

    // A root whose read throws is dropped without a log line, so that root neither blocks the
    // upgrade nor is deleted.
    val ciRootNodes = provisioningCiRootes.map(root => Try(repository.read(root)))
      .collect { case Success(node) => node}

    // Only direct children count: one child node under a root is enough to block the upgrade.
    val provisioningCis: List[Node] = ciRootNodes.flatMap(getNodes)

    if (provisioningCis.isEmpty) {
      logger.info(s"No provisioning CIs found in the repository.")

      ciRootNodes.foreach { root =>
        logger.info(s"Removing provisioning root $root.")
        repository.delete(root.getPath)
      }

      true
    } else {
      logger.warn("The following provisioning CIs are blocking the upgrade:")
      provisioningCis.foreach(ci => logger.warn(s"${ci.getPath}"))
      // The exception comes after the warnings, so every blocking path has been logged when it is
      // raised.
      throw new UpgradeException("Please remove provisioning CIs. Refer to the upgrade documentation for more information.")
    }
  }

  /**
   * Prepends each child, so the result holds children in reverse iteration order, and a childless
   * node gives Nil.
   */
  private def getNodes(parent: Node): List[Node] = {
    var nodes = List.empty[Node]

    val nodeIterator = parent.getNodes
    while (nodeIterator.hasNext) {
      val node: Node = nodeIterator.nextNode()
      nodes = node :: nodes
    }

    nodes
  }
}
