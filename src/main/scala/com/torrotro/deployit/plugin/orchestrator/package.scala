/*
 * Helpers for grouping and describing deployment deltas. An implicit wrapper on Delta reaches the
 * container of the new or previous deployed and reads its three optional group numbers. An
 * ordering sorts those numbers per operation, and string builders describe a whole specification
 * or one group of containers.
 */
package com.torrotro.deployit.plugin

import com.torrotro.deployit.plugin.api.deployment.specification.Operation.{CREATE, DESTROY, MODIFY, NOOP}
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, DeltaSpecification, Operation}
import com.torrotro.deployit.plugin.api.udm.{Container, Deployable, Deployed}

package object orchestrator {

  implicit class DeltaUtils(delta: Delta) {
    // Falls back to the previous deployed when the delta has no new one (e.g. on destroy)
    def deployed: Deployed[_ <: Deployable, _ <: Container] = if (delta.getDeployed != null) delta.getDeployed else delta.getPrevious
    def container: Container = deployed.getContainer
    def deploymentGroup: Option[Int] = getGroupProperty("deploymentGroup")
    def deploymentSubGroup: Option[Int] = getGroupProperty("deploymentSubGroup")
    def deploymentSubSubGroup: Option[Int] = getGroupProperty("deploymentSubSubGroup")
    private def getGroupProperty(groupName: String): Option[Int] = {
      // Yields None when the container lacks the property or holds null for it.
      if (container.hasProperty(groupName)) Option(container.getProperty[java.lang.Integer](groupName)).asInstanceOf[Option[Int]] else None
    }
  }

  object OrderUtils {
    def ordering(op: Operation): Ordering[Option[Int]] = op match {
      // Ordering.Option puts None first, so Some(1), Some(2) and None sort as None, 1, 2 normally
      // and as 2, 1, None when destroying.
      case DESTROY => Ordering.Option[Int].reverse
      case _ => Ordering.Option[Int]
    }
  }

  object DescriptionUtils {
    private def performing(op: Operation): String = op match {
      case CREATE => "Deploy"
      case DESTROY => "Undeploy"
      case MODIFY => "Update"
      case NOOP => "Not update"
    }

    def descriptionForSpec(spec: DeltaSpecification): String = {
      val deployedApplication = spec.getDeployedApplication
      s"${performing(spec.getOperation)} ${deployedApplication.getName} ${deployedApplication.getVersion.getVersion} on ${deployedApplication.getEnvironment.getName}"
    }

    def descriptionForGroup(op: Operation, containers: List[String], group: String, groupType: String): String = {
      // Adds the plural suffix only for two or more containers, so an empty list reads
      // "container".
      def sOrNot() = if (containers.size > 1) "s" else ""
      // Lists at most five names, so seven containers give the first five followed by ", ...".
      def containersLabel() = containers.take(5).mkString(", ") + (if (containers.size > 5) ", ..." else "")

      s"${performing(op)} on container${sOrNot()} ${containersLabel()} ($groupType $group)"
    }
  }

}
