/*
 * Builds an immutable pipeline context map from a Java transformation context, holding a built
 * DeploymentContext and two boolean processing flags. extractVariablesFromPipelineContext reads
 * that map back into a typed triple, so both methods must use the same key constants.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import com.torrotro.deployit.plugin.stitch.service.engine.DefaultStitchEngine._
import com.torrotro.deployit.plugin.stitch.service.engine.StitchEngine.TransformationContextHelper
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.DeploymentContextBuilder

import scala.jdk.CollectionConverters._
import scala.util.Try

object PipelineContextUtils {

  def getPipelineContext(transformationContext: java.util.Map[String, Any]): Map[String, Any] = Map(
    DeploymentContextVar -> DeploymentContextBuilder.buildDeploymentContext(transformationContext.getDeploymentContext),
    PreProcessingVar -> extractBooleanFlag(transformationContext, PreProcessingTransformationFlagKey),
    PostProcessingVar -> extractBooleanFlag(transformationContext, PostProcessingTransformationFlagKey)
  )

  def extractVariablesFromPipelineContext(pipelineContext: Map[String, Any]): (DeploymentContext, Boolean, Boolean) = {
    // The DeploymentContext entry is required: a missing key yields null, which matches no case
    // and throws a MatchError, as does a value of any other type.
    val dc = pipelineContext.getOrElse(DeploymentContextVar, null) match {
      case d: DeploymentContext => d
    }

    // An absent flag defaults to false, but a present value that is not a Boolean throws a
    // MatchError.
    val pre = pipelineContext.getOrElse(PreProcessingVar, false) match {
      case b: Boolean => b
    }

    val post = pipelineContext.getOrElse(PostProcessingVar, false) match {
      case b: Boolean => b
    }

    (dc, pre, post)
  }

  /**
   * Scala's toBoolean accepts only true or false in any letter case, so "TRUE" gives true, while
   * "yes" or a null value throws inside Try and gives false.
   */
  private def extractBooleanFlag(transformationContext: java.util.Map[String, Any], flagName: String): Boolean = {
    // A missing or unparseable flag counts as false
    Try(transformationContext.asScala.toMap.getOrElse(flagName, false).toString.toBoolean).getOrElse(false)
  }
}
