/*
 * Logs a summary of generated invocation views and turns processor models into view objects.
 * logPreview and logDryRun differ only in their header line. Both pass the builder to logInternal,
 * which writes a single info-level entry, and then return the same map as a Java view.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import com.torrotro.deployit.core.rest.view.{BasePreview, InvocationDescriptorView, InvocationProcessorView}
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.model.processor.RuleProcessor
import com.torrotro.deployit.plugin.stitch.service.RuleProcessorService.{DefaultPhase, DefaultWeight}
import grizzled.slf4j.Logging

import scala.jdk.CollectionConverters._

object PreviewUtils extends Logging {

  def logPreview(invocationsMap: Map[String, java.util.List[InvocationDescriptorView]]): java.util.Map[String, java.util.List[InvocationDescriptorView]] = {
    val loggedString = new StringBuilder("Stitch preview generated:\n")
    logInternal(loggedString, invocationsMap)
    invocationsMap.asJava
  }

  def logDryRun(invocationsMap: Map[String, java.util.List[InvocationDescriptorView]]): java.util.Map[String, java.util.List[InvocationDescriptorView]] = {
    val loggedString = new StringBuilder("Stitch Dry Run generated:\n")
    logInternal(loggedString, invocationsMap)
    invocationsMap.asJava
  }

  /**
   * Appends one line per deployed name with its invocation count, for example "### 'app' has [3]
   * invocations", so an empty map logs only the header.
   */
  private def logInternal(loggedString: StringBuilder, invocationsMap: Map[String, java.util.List[_ <: BasePreview]]): Unit = {
    invocationsMap.foreach { case (deployedName, invocations) =>
      loggedString.append(s"### '$deployedName' has [${invocations.size}] invocations\n")
    }
    info(loggedString.toString)
  }

  /**
   * Only RuleProcessor instances become views, and every other processor is dropped. An absent
   * phase or weight falls back to DefaultPhase or DefaultWeight, and an absent mergeType is passed
   * on as null.
   */
  def getProcessorViews(processors: List[Processor]): List[InvocationProcessorView] = processors.collect {
    case p: RuleProcessor => new InvocationProcessorView(p.id, p.`type`, p.description, p.getNamespaceName, p.namespace.id,
      p.phase.getOrElse(DefaultPhase), p.rule.name, p.rule.id, p.weight.getOrElse(DefaultWeight), p.mergeType.orNull)
  }

}
