/*
 * Selects rule processors for a deployment step by checking each rule's conditions against the
 * deployment and input contexts, and can also validate expression conditions ahead of time. Rules
 * come from the repository, either from main or from a change set's branch.
 * isRuleConditionSatisfied is the shared gate: it combines deployed-type checks, expressions
 * resolved through ExpressionResolver, and the pre- and post-processing flags taken from the
 * pipeline context. Processors of the matching rules are then fetched and sorted into execution
 * order. validateRule reuses the deployed-type and expression checks but throws on the first
 * failing expression instead of filtering.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.plugin.stitch.dao.jpa.RuleRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.RuleProcessorRepository
import com.torrotro.deployit.plugin.stitch.model.RuleCondition
import com.torrotro.deployit.plugin.stitch.model.processor.RuleProcessor
import com.torrotro.deployit.plugin.stitch.model.specification.Rule
import com.torrotro.deployit.plugin.stitch.service.engine.context.{DeploymentContext, InputContext}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.ExpressionResolver
import com.torrotro.deployit.plugin.stitch.service.util.PipelineContextUtils
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import com.torrotro.deployit.plugin.stitch.service.RuleProcessorService._

import scala.jdk.CollectionConverters._
import scala.util.{Try, Failure, Success}

@Service
@Autowired
@TransactionalStitchService
class RuleProcessorServiceImpl(
                               processorRepository: RuleProcessorRepository,
                               ruleRepository: RuleRepository,
                               expressionResolver: ExpressionResolver)
  extends RuleProcessorService with Logging {

  import expressionResolver._

  override def getOrderedProcessorsForContext(inputContext: InputContext, pipelineContext: Map[String, Any], changeSet: Option[ChangeSet]): List[RuleProcessor] = {
    logger.debug(s"Searching for rules...")
    val (context, preProcessing, postProcessing) = PipelineContextUtils.extractVariablesFromPipelineContext(pipelineContext)
    val rules = changeSet match {
      // With a change set, rules are listed by the change set source's internal id and branch
      // name; without one, only rules from main are considered.
      case Some(changeSet) => ruleRepository.listAllWithChangeSet(changeSet.source.get$internalId, changeSet.branchName)
      case None => ruleRepository.listAllFromMain
    }
    val filteredRules = rules.asScala.toList.filter { rule =>
      isRuleConditionSatisfied(inputContext, context, rule, preProcessing, postProcessing)
    }
    logger.debug(s"Rules with matching conditions: $filteredRules")
    // Sort key is phase, then weight, then rule name, then the processor's own order. Processors
    // with no phase or weight fall back to DefaultPhase and DefaultWeight and are placed among the
    // explicitly set ones by those values.
    processorRepository.findAllByRuleIn(filteredRules.asJava).asScala.toList.sortBy(p =>
      (p.phase.getOrElse(DefaultPhase), p.weight.getOrElse(DefaultWeight), p.rule.name, p.order))
  }

  /**
   * Applies the same rule-condition gate to a processor list that is already loaded, keeping its
   * order; nothing is fetched or re-sorted.
   */
  override def getFilteredAddOnProcessors(inputContext: InputContext, pipelineContext: Map[String, Any], ruleProcessor: List[RuleProcessor]): List[RuleProcessor] = {
    logger.debug(s"Searching for rules...")
    val (context, preProcessing, postProcessing) = PipelineContextUtils.extractVariablesFromPipelineContext(pipelineContext)
    val filterRuleProcessor = ruleProcessor.filter{ processor =>
      val rule = processor.rule
      isRuleConditionSatisfied(inputContext, context, rule, preProcessing, postProcessing)
    }
    logger.debug(s"Rules with matching conditions: $filterRuleProcessor")
    filterRuleProcessor
  }

  /**
   * A rule matches only if it has at least one condition named in SupportedRuleConditions, every
   * condition passes, and both flag checks agree with the pipeline flags. A rule with no
   * conditions never matches, because exists is false on an empty list.
   */
  private def isRuleConditionSatisfied(inputContext: InputContext, context: DeploymentContext, rule: Rule, preProcessing: Boolean, postProcessing: Boolean) = {
    val conditions = rule.conditions.asScala.toList
    conditions.exists(rc => SupportedRuleConditions.contains(rc.name)) &&
      conditions.forall(conditionIsSatisfied(_, rule, inputContext, context)) &&
      checkFlagCondition(conditions, preProcessing, PreProcessingCondition) &&
      checkFlagCondition(conditions, postProcessing, PostProcessingCondition)
  }

  /**
   * With the named condition present, the result is its value parsed as a Boolean (an unparseable
   * value counts as false) ANDed with the flag: value "true" with flag true gives true, while
   * value "true" with flag false gives false. Without the condition the result is the negated
   * flag, so such a rule is dropped whenever the pipeline is in that processing mode.
   */
  private def checkFlagCondition(conditions: List[RuleCondition], flag: Boolean, conditionName: String): Boolean = {
    conditions.find(rc => rc.name == conditionName) match {
      case Some(condition: RuleCondition) =>
        val result = Try(condition.value.toBoolean).getOrElse(false) && flag
        logAndReturnResolvedCondition(condition, result, condition.value)
      case _ =>
        logger.debug(s"There is no $conditionName condition defined, pre processing transformation will be skipped.")
        !flag
    }
  }

  /**
   * Pre- and post-processing conditions and unknown names pass here because the flags are judged
   * separately in checkFlagCondition. Any exception from a check is logged with the rule's unique
   * name and rethrown, so it escapes the calling filter and aborts the whole selection.
   */
  private def conditionIsSatisfied(condition: RuleCondition, rule: Rule, inputContext: InputContext, context: DeploymentContext) =
    Try {
      condition match {
        case c@RuleCondition(DeployedTypeRuleCondition, value) => checkDeploymentTypeCondition(c, value, context)
        case c@RuleCondition(ExpressionRuleCondition, value) => checkExpressionCondition(c, value, inputContext, context)
        case RuleCondition(PreProcessingCondition, _) => true
        case RuleCondition(PostProcessingCondition, _) => true
        case unsupportedRuleCondition =>
          logger.debug(s"$unsupportedRuleCondition is not supported and will be ignored.")
          true
      }
    } match {
      case Success(result) =>
        result
      case Failure(ex) =>
        error(s"Condition [${condition.name}: ${condition.value}], for rule [${rule.getUniqueName}], failed with error - skipping it by returning false as result, reason was ${ex.getMessage}")
        throw ex
    }

  /**
   * Uses the current deployed if present, else the previous one, else throws
   * StitchConditionFailedException. The string form of its type is what deployed-type condition
   * values are compared against.
   */
  private def resolveDeployedType(context: DeploymentContext) =
    Option(context.getCurrentDeployed).getOrElse(
      Option(context.getPreviousDeployed).getOrElse(
        throw StitchConditionFailedException("Failed to extract deployed for condition from context"))).getType.toString

  private def logAndReturnResolvedCondition(condition: RuleCondition, result: Boolean, value: String) = {
    logger.debug(s"Rule condition [$condition] resolved with \"$result\" for value $value")
    result
  }

  /**
   * Only rules from main are checked. A rule is selected when it has a supported condition and all
   * its deployed-type conditions match; each of its expression conditions must then resolve to
   * true, and the first false one throws StitchConditionFailedException. Pre- and post-processing
   * flags play no part here.
   */
  override def validateRule(inputContext: InputContext, context: DeploymentContext): Unit = {
    val rules =  ruleRepository.listAllFromMain
    val filteredRules = rules.asScala.toList.filter { rule =>
      val conditions = rule.conditions.asScala.toList
      conditions.exists(rc => SupportedRuleConditions.contains(rc.name)) &&
        conditions.forall(isDeploymentTypeSatisfied(_, context))
    }
    filteredRules.foreach{ rule =>
      val conditions = rule.conditions.asScala.toList
      conditions.foreach(validateExpressionCondition(_, rule, inputContext, context))
    }
  }

  /**
   * Only deployed-type conditions are evaluated; every other condition passes, so this selection
   * ignores expressions and flags.
   */
  private def isDeploymentTypeSatisfied(condition: RuleCondition, context: DeploymentContext) =
    condition match {
      case c@RuleCondition(DeployedTypeRuleCondition, value) => checkDeploymentTypeCondition(c, value, context)
      case _ => true
    }

  private def validateExpressionCondition(condition: RuleCondition, rule: Rule,inputContext: InputContext, context: DeploymentContext) =
      condition match {
        case c@RuleCondition(ExpressionRuleCondition, value) =>
          val result = checkExpressionCondition(c, value, inputContext, context)
          if(!result){
            throw StitchConditionFailedException(s"Condition [${condition.name}: ${condition.value}] failed for rule [${rule.getUniqueName}]")
          }
        case _ => //no validation for other conditions
      }

  private def checkDeploymentTypeCondition(condition: RuleCondition, value: String, context: DeploymentContext) = {
    // Exact, case-sensitive string equality with the resolved deployed's type.
    val result = value == resolveDeployedType(context)
    logAndReturnResolvedCondition(condition, result, value)
  }

  private def checkExpressionCondition(condition: RuleCondition, value: String, inputContext: InputContext, context: DeploymentContext) = {
    // The expression sees the deployment and input contexts under ExpressionResolver's key names;
    // resolveExpression comes from the imported expressionResolver members.
    val result = resolveExpression(value,
      Map(
        ExpressionResolver.DeploymentContext -> context,
        ExpressionResolver.InputContext -> inputContext
      )) match {
      // Only a Boolean result counts; any other value, including the string "true", is treated as
      // false.
      case value: Boolean => value
      case _ => false
    }
    logAndReturnResolvedCondition(condition, result, value)
  }
}
