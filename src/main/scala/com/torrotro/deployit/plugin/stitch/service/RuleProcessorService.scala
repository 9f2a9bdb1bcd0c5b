/*
 * Declares how rule processors are chosen for an input context: an ordered list of matching
 * processors, optionally narrowed by a change set, the add-on processors for a list, and a rule
 * check against a deployment context. The companion object holds the condition names a rule may
 * use and the default phase and weight values.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.plugin.stitch.model.processor.RuleProcessor
import com.torrotro.deployit.plugin.stitch.service.engine.context.{DeploymentContext, InputContext}

trait RuleProcessorService {
  /**
   * Given the InputContext, return an ordered list of the processors that apply to it.
   */
  def getOrderedProcessorsForContext(inputContext: InputContext, pipelineContext: Map[String, Any], changeSet: Option[ChangeSet] = None): List[RuleProcessor]

  /**
   * Return the add-on processors for the given ruleProcessor list.
   */
  def getFilteredAddOnProcessors(inputContext: InputContext, pipelineContext: Map[String, Any], ruleProcessor: List[RuleProcessor]): List[RuleProcessor]

  def validateRule(inputContext: InputContext, context: DeploymentContext): Unit

}

object RuleProcessorService {
  /**
   * Each of the four condition names is listed in SupportedRuleConditions.
   */
  final val DeployedTypeRuleCondition: String = "deployedType"

  final val ExpressionRuleCondition: String = "expression"

  final val PreProcessingCondition: String = "preProcessing"

  final val PostProcessingCondition: String = "postProcessing"

  /**
   * Built with Integer.valueOf, so the phase and weight defaults are java.lang.Integer objects
   * rather than Scala Int.
   */
  final val DefaultPhase = Integer.valueOf(50)

  final val DefaultWeight = Integer.valueOf(50)

  /**
   * Holds the four names in declaration order: deployedType, expression, preProcessing,
   * postProcessing.
   */
  final val SupportedRuleConditions: List[String] = List[String](DeployedTypeRuleCondition, ExpressionRuleCondition,
    PreProcessingCondition, PostProcessingCondition)
}
