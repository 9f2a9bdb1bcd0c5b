/*
 * Replaces the values of encrypted placeholders on a deployment's artifacts with a fixed mask, in
 * place. All other values stay unchanged.
 */
package com.torrotro.deployit.core.util

import com.torrotro.deployit.engine.api.dto.Deployment
import com.torrotro.deployit.plugin.api.deployment.ResolvedPlaceholder
import com.torrotro.deployit.plugin.api.udm.DeployedApplication
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact
import com.torrotro.deployit.service.deployment.ResolvedPlaceholderGenerator
import java.util

import scala.collection.JavaConverters._

object TaskPreviewUtils {

  def maskDeployedArtifactsPlaceholders(deployment: Deployment): Unit = {
    // The cast throws ClassCastException if the deployed application is not a DeployedApplication.
    val deployedApplication = deployment.getDeployedApplication.asInstanceOf[DeployedApplication]

    deployment.getDeployeds.forEach {
      // Deployeds that are not BaseDeployedArtifact are left untouched.
      case da: BaseDeployedArtifact =>
        // Placeholders are resolved for each artifact on its own, passed as a one-element list.
        da.setPlaceholders(maskPlaceholders(da.getPlaceholders, ResolvedPlaceholderGenerator.generate(deployedApplication, List(da))))
      case _ =>
    }
  }

  // Replaces the values of encrypted placeholders with a mask
  private[util] def maskPlaceholders(placeholders: util.Map[String, String], resolvedPlaceholders: util.Set[ResolvedPlaceholder]): util.Map[String, String] =
    placeholders.asScala.map { entry =>
      // Matches on the placeholder key; with placeholders pwd=s3cret and host=h1 where pwd is
      // encrypted, the result is pwd=********** and host=h1.
      val placeholderValue = resolvedPlaceholders.asScala.find(rp => rp.key.equals(entry._1)) match {
        case Some(rp) if rp.isEncrypted => "**********"
        // A key with no resolved placeholder, or one that is not encrypted, keeps its original
        // value.
        case _ => entry._2
      }
      (entry._1, placeholderValue)
    }.asJava

}
