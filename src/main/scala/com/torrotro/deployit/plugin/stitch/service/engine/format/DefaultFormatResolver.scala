/*
 * Resolves an artifact's format string from a call context map by trying three sources in order:
 * an explicit format entry, the extension of a filename entry, then the extension of the file on
 * the step plan's deployed or previous object. The first source that yields a value wins, and if
 * none does an exception is thrown.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.format

import com.torrotro.deployit.deployment.planner.StepPlan
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact
import com.torrotro.deployit.plugin.stitch.service.engine.format.DefaultFormatResolver.{DeploymentContextKey, FilenameKey, FormatKey, PlanKey}
import com.torrotro.deployit.plugin.stitch.service.engine.util.FileExtensions.FileExtensionRegex
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import com.torrotro.deployit.plugin.api.deployment.specification.Operation
import scala.collection.JavaConverters._

/**
 * DeploymentContextKey must map to a java.util.Map that holds the StepPlan under PlanKey.
 */
object DefaultFormatResolver {
  final val FormatKey = "format"
  final val FilenameKey = "filename"
  final val DeploymentContextKey = "deploymentContext"
  final val PlanKey = "plan"
}

@Service
@Autowired
class DefaultFormatResolver extends FormatResolver with Logging {

  /**
   * A missing key gives None without logging, while a present non-String value is logged and also
   * gives None.
   */
  private def parseStringProperty(context: Map[String, Any], property: String): Option[String] = {
    context.get(property) flatMap {
      case stringValue: String =>
        Some(stringValue)
      case _ =>
        debug(s"No '$property' has been found in the context")
        None
    }
  }

  /**
   * Returns the regex's captured group only when the whole name matches, otherwise None.
   */
  private def parseFileExtension(fileName: String): Option[String] = {
    fileName match {
      case FileExtensionRegex(extension) => Some(extension)
      case _ => None
    }
  }

  private def resolveFromFormat(context: Map[String, Any]): Option[String] = {
    debug(s"Trying to resolve format based on '$FormatKey' context key")
    parseStringProperty(context, FormatKey)
  }

  private def resolveFromFilename(context: Map[String, Any]): Option[String] = {
    debug(s"Trying to resolve format based on '$FilenameKey' context key")
    parseStringProperty(context, FilenameKey).flatMap(parseFileExtension)
  }

  private def resolveFromDeployed(context: Map[String, Any]): Option[String] = {
    debug(s"Trying to resolve format based on deployed's file name")
    context.get(DeploymentContextKey).flatMap {
      // Type arguments are erased, so any java.util.Map matches this case.
      case deploymentContext: java.util.Map[String, Any] =>
        deploymentContext.asScala.get(PlanKey)
      case _ =>
        None
    }.flatMap {
      case plan: StepPlan =>
        // A DESTROY takes the file from the previous object, any other operation from the deployed
        // one, and Option turns null into None.
        if (plan.getDeltaUnderPlanning.getOperation == Operation.DESTROY)
          Option(plan.getDeltaUnderPlanning.getPrevious)
        else
          Option(plan.getDeltaUnderPlanning.getDeployed)
      case _ =>
        None
    }.flatMap {
      case artifact: Artifact =>
        Option(artifact.getFile()).map(_.getName)
      case _ =>
        debug("Cannot resolve format because deployed is not of type udm.Artifact")
        None
    }.flatMap(parseFileExtension)
  }

  /**
   * Earlier sources take precedence, so a context with both format and filename entries uses the
   * format entry.
   */
  override def resolve(context: Map[String, Any]): String = {
    resolveFromFormat(context)
      .orElse(resolveFromFilename(context))
      .orElse(resolveFromDeployed(context)) match {
      case Some(format) => format
      case None =>
        throw new FormatResolver.CannotResolveArtifactFormatException(
          s"Unable to resolve artifact format. " +
          s"Please provide either '$FormatKey' or '$FilenameKey' " +
          s"property when calling Stitch")
    }
  }
}
