/*
 * Builds rule and macro processors in memory from the Stitch rule YAML sent with a dry-run
 * request, then asks the task specification service to preview what a deployment would do with
 * them. previewDryRun resolves an optional change set, validates its branch, syncs that branch,
 * and then converts each YAML document. Every spec of every definition is folded into one
 * DryRunProcessors accumulator. Each built entity gets a random UUID, and each document gets a
 * random source id. The preview steps are then reduced to DryRunInvocation results, diffed and
 * grouped by deployed id; previewDryRunWithBreakpoint instead needs a change set and returns the
 * diff at one processor.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{InvocationDescriptorView, InvocationDiffView, PreviewResult}
import com.torrotro.deployit.engine.api.dto.DryRunDeploymentDto
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.model._
import com.torrotro.deployit.plugin.stitch.model.parameter._
import com.torrotro.deployit.plugin.stitch.model.processor.{MacroProcessor, RuleProcessor}
import com.torrotro.deployit.plugin.stitch.model.specification.{Macro, Rule}
import com.torrotro.deployit.plugin.stitch.service.engine.index.ParallelSyncOccurredException
import com.torrotro.deployit.plugin.stitch.service.engine.index.SourceSyncService
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryLoadException
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser.SnippetRange
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{ParametersDTO, ProcessorDTO, RuleSpecDTO, StitchDefinitionDTO}
import com.torrotro.deployit.plugin.stitch.service.engine.util.TextDiffFinder
import com.torrotro.deployit.plugin.stitch.service.util.PreviewUtils
import grizzled.slf4j.Logging
import org.apache.commons.lang3.RandomUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

@Service
@Autowired
@TransactionalStitchService
class DryRunServiceImpl(stitchTaskSpecificationService: StitchTaskSpecificationService,
                        stitchRulesConverter: StitchRulesConverter,
                        sourceSyncService: SourceSyncService,
                        gitService: GitService) extends DryRunService with Logging {

  /**
   * Makes one RuleCondition for each entry of the spec's condition map, each with a fresh UUID; an
   * empty map gives an empty list, and the order follows the map's iteration.
   */
  private def getRuleConditions(ruleDefinition: RuleSpecDTO, sourceId: Int, rule: Rule): List[RuleCondition] = {
    val ruleConditionList = scala.collection.mutable.ListBuffer.empty[RuleCondition]
    for ((conditionKey, conditionValue) <- ruleDefinition.condition) {
      val ruleCondition = RuleCondition(sourceId, rule, conditionKey, conditionValue)
      ruleCondition.id = UUID.randomUUID()
      ruleConditionList += ruleCondition
    }
    ruleConditionList.toList
  }

  /**
   * Makes one MacroParameter for each entry of the spec's parameters map, each with a fresh UUID;
   * an empty map yields no parameters.
   */
  private def getMacroParameters(ruleDefinition: RuleSpecDTO, sourceId: Int, macroDetail: Macro): List[MacroParameter] = {
    val macroParameterList = scala.collection.mutable.ListBuffer.empty[MacroParameter]
    for ((parameterKey, parameterValue) <- ruleDefinition.parameters) {
      val macroParameter = MacroParameter(sourceId, macroDetail, parameterKey, parameterValue)
      macroParameter.id = UUID.randomUUID()
      macroParameterList += macroParameter
    }
    macroParameterList.toList
  }

  /**
   * Keeps every parameter key and wraps its raw value as the first field of a ParametersDTO, with
   * the other two fields null.
   */
  private def getParameterWithContent(processor: ProcessorDTO) = processor.parameters.transform((_, value) => ParametersDTO(value, null, null))

  /**
   * Gives the processor a fresh id and attaches its parameter models as a Java list. The partial
   * patterns expect rule processors to get only RuleProcessorParameter and macro processors only
   * MacroProcessorParameter; any other mix, or another Processor subtype, ends in a MatchError.
   */
  private def fillProcessorFields(sourceId: Int, processor: ProcessorDTO, savedProcessor: Processor) {
    val params = processor.parametersModel(sourceId, savedProcessor)
    savedProcessor.id = UUID.randomUUID()
    savedProcessor match {
      case ruleProcessor: RuleProcessor =>
        val ruleProcessorParameter = params.map { case parameter: RuleProcessorParameter => parameter }
        ruleProcessor.parameters = ruleProcessorParameter.asJava
      case macroProcessor: MacroProcessor =>
        val macroProcessorParameter = params.map { case parameter: MacroProcessorParameter => parameter }
        macroProcessor.parameters = macroProcessorParameter.asJava
    }
  }

  /**
   * Sets parametersWithContent on the DTO itself before toModel, so the model is built from the
   * wrapped values. The index i is the processor's position within its spec. A model that is not a
   * RuleProcessor raises a MatchError.
   */
  def getRuleProcessor(rule: Rule, processor: ProcessorDTO, i: Int): RuleProcessor = {
    processor.parametersWithContent = getParameterWithContent(processor)
    processor.toModel(rule.sourceId, rule.namespace, rule.definition, rule, i) match {
      case savedProcessor: RuleProcessor =>
        fillProcessorFields(rule.sourceId, processor, savedProcessor)
        savedProcessor.rule = rule
        savedProcessor
    }
  }

  /**
   * Mirrors getRuleProcessor for macros, mutating the DTO the same way and linking the processor
   * back to its Macro.
   */
  def getMacroProcessor(macroDetail: Macro, processor: ProcessorDTO, i: Int): MacroProcessor = {
    processor.parametersWithContent = getParameterWithContent(processor)
    processor.toModel(macroDetail.sourceId, macroDetail.namespace, macroDetail.definition, macroDetail, i) match {
      case savedMacroProcessor: MacroProcessor =>
        fillProcessorFields(macroDetail.sourceId, processor, savedMacroProcessor)
        savedMacroProcessor.`macro` = macroDetail
        savedMacroProcessor
    }
  }

  private def parseStitchDefinition(yaml: String, stitchDefinitionsDto: List[StitchDefinitionDTO], parserContext: Map[String, SnippetRange], addOnProcessors: DryRunProcessors): DryRunProcessors = {
    // This one random id is shared by the content, definitions, rules, macros and their parameters
    // of a single YAML document.
    val sourceId = RandomUtils.nextInt() // generating source ID - only for dry run

    // create content
    val stitchContent = StitchContent(sourceId, null, "", yaml)

    // Threads the accumulator through each definition, so processors from earlier documents and
    // definitions are kept and new ones are added on top.
    stitchDefinitionsDto.foldLeft(addOnProcessors) {
      (processors: DryRunProcessors, stitchDef) =>
      // create namespace
        val namespace = Namespace(stitchDef.namespace)
        namespace.id = UUID.randomUUID()

        // create definition
        val definition = stitchDef.toModel(sourceId, null, namespace, stitchContent)
        definition.id = UUID.randomUUID()

        getProcessorSpecDetails(stitchDef, definition, namespace, parserContext, sourceId, stitchContent, processors)
    }
  }

  /**
   * Turns each spec into a Rule or a Macro and adds its processors to the matching side of the
   * accumulator, leaving the other side unchanged.
   */
  private def getProcessorSpecDetails(stitchDefinition: StitchDefinitionDTO, definition: StitchDefinition, namespace: Namespace, parserContext: Map[String, SnippetRange], sourceId: Int,
                                      stitchContent: StitchContent, addOnProcessors: DryRunProcessors): DryRunProcessors = {
    stitchDefinition.spec.foldLeft(addOnProcessors) {
      (processors, ruleSpecProcessor) =>
        getRuleDefinition(parserContext, sourceId, stitchContent, namespace, definition, ruleSpecProcessor) match {
          case rule: Rule => DryRunProcessors(getRuleProcessors(sourceId, ruleSpecProcessor, rule, processors.ruleProcessors), processors.macroProcessors)
          case macroDetail: Macro => DryRunProcessors(processors.ruleProcessors, getMacroProcessors(sourceId, ruleSpecProcessor, macroDetail, processors.macroProcessors))
        }
    }
  }

  /**
   * The snippet range is looked up by spec name. getOrElse takes its default by name, so the throw
   * runs only when the name is missing, and the StitchRepositoryLoadException then aborts the
   * whole dry run.
   */
  private def getRuleDefinition(parserContext: Map[String, SnippetRange], sourceId: Int,
                                stitchContent: StitchContent, namespace: Namespace, definition: StitchDefinition, ruleDefinition: RuleSpecDTO) = {
    ruleDefinition.toModel(sourceId, None, namespace, definition, stitchContent,
      parserContext.getOrElse(ruleDefinition.name, throw
        StitchRepositoryLoadException(s"Cannot find snippet range for specification ${ruleDefinition.name}")))
  }

  private def getMacroProcessors(sourceId: Int, ruleDefinition: RuleSpecDTO, macroDetail: Macro, macroProcessorMap: Map[String, List[MacroProcessor]]) = {
    macroDetail.id = UUID.randomUUID()
    macroDetail.parameters = getMacroParameters(ruleDefinition, sourceId, macroDetail).asJava

    // For example, namespace "ns" and macro "m" give the key "ns-m", so macros with the same
    // namespace and name from different definitions share one list.
    val key = s"${macroDetail.namespace.name}-${macroDetail.name}"

    // Each processor is prepended, so a spec with processors p0 and p1 yields [p1, p0] ahead of
    // any processors already stored under the key.
    ruleDefinition.processor.zipWithIndex.foldLeft(macroProcessorMap) {
      case (macroMap, (processor, i)) =>
        val savedMacroProcessor = getMacroProcessor(macroDetail, processor, i)
        val macroList = macroMap.getOrElse(key, List.empty)
        val finalMacroList = savedMacroProcessor :: macroList
        // Adding a single-entry map replaces the previous list for the key with the extended one.
        macroMap ++ Map(key -> finalMacroList)
    }
  }

  private def getRuleProcessors(sourceId: Int, ruleDefinition: RuleSpecDTO, rule: Rule, ruleProcessorList: List[RuleProcessor]) = {
    rule.id = UUID.randomUUID()
    rule.conditions = getRuleConditions(ruleDefinition, sourceId, rule).asJava

    ruleDefinition.processor.zipWithIndex.foldLeft(ruleProcessorList) {
      case (processorList, (processor, i)) =>
        getRuleProcessor(rule, processor, i) :: processorList
    }
  }

  /**
   * Fetches the git source for the change set's sourceId and pairs it with the branch name; a
   * request without a change set gives None and only logs.
   */
  private def getChangeSet(dryRunDeploymentDto: DryRunDeploymentDto) = {
    dryRunDeploymentDto.changeSet match {
      case Some(changeSetId) =>
        val source = gitService.fetchGitSourceCi(changeSetId.sourceId)
        Some(ChangeSet(source, changeSetId.branchName))
      case _ =>
        info("Dry run has no change set defined")
        None
    }
  }

  /**
   * Does nothing without a change set. Otherwise it syncs that branch and turns any failure into a
   * StitchPreviewFailedException; a parallel sync gets a retry message, and other errors carry
   * their own message.
   */
  private def syncBranchRepository(dryRunDeploymentDto: DryRunDeploymentDto) : Unit = {
    getChangeSet(dryRunDeploymentDto) foreach { changeSet =>
      Try {
        sourceSyncService.sync(changeSet.source, Option(changeSet.branchName), None)
      } match {
        case Success(_) =>
          info(s"Successfully synced ${changeSet.source.repositoryUrl} on branch ${changeSet.branchName}")
        case Failure(exception) =>
          exception match {
            case _: ParallelSyncOccurredException =>
              throw new StitchPreviewFailedException("Dry run cannot run in same time as sync of branch - try again")
            case err =>
              throw new StitchPreviewFailedException(s"Dry run failed - check application logs: ${err.getMessage}")
          }
      }
    }
  }

  /** Returns processors from all the Stitch rules for dry run
    */
  private[service] def getProcessorsForDryRun(dryRunDeploymentDto: DryRunDeploymentDto): DryRunProcessors = {
    // Each YAML string is converted first, so a conversion failure propagates and stops the dry
    // run. The fold starts from an empty DryRunProcessors and accumulates across documents in
    // input order.
    val processors = dryRunDeploymentDto.stitchRulesYaml.asScala.map(stitchRulesConverter.convert).foldLeft(DryRunProcessors()) {
      (addOnProcessors, stitchRule) => parseStitchDefinition(stitchRule.content, stitchRule.stitchDefinitions, stitchRule.parserContext, addOnProcessors)
    }
    processors
  }

  /**
   * Returns one message for each YAML string that fails conversion, in input order; an empty list
   * means every document converted.
   */
  override def validateRules(stitchRules: java.util.List[String]): java.util.List[String] = {
    stitchRules.asScala.flatMap { yaml =>
      Try {
        stitchRulesConverter.convert(yaml)
      } match {
        case Failure(exception) => Some(exception.getMessage)
        case Success(_) => None
      }
    }.toList.asJava
  }

  /**
   * Delegates to gitService for the branch check; with no change set nothing is checked.
   */
  def validateBranchName(changeSet: Option[ChangeSet]): Unit = {
    changeSet foreach { set =>
      gitService.validateBranch(set.source, set.branchName)
    }
  }

  /**
    * This method provides the log of all the changes a dry run deployment will make on a deployment
    * if it would be executed.
    *
    * @param dryRunDeployment Dto containing all required entities
    * @return PreviewResult - a map of all deployed with their processor views
    */
  override def previewDryRun(dryRunDeployment: DryRunDeploymentDto): PreviewResult = {

    // This fetch is repeated inside syncBranchRepository, which calls getChangeSet again.
    val changeSet = getChangeSet(dryRunDeployment)

    // Validation runs before the sync, so an invalid branch stops the preview before any
    // repository sync.
    validateBranchName(changeSet)

    syncBranchRepository(dryRunDeployment)

    // get processors from a Stitch rules
    val addOnProcessors = getProcessorsForDryRun(dryRunDeployment)

    // Steps whose implementation is not a DryRunInvocation are dropped. Each invocation becomes a
    // view holding its source, its result, their text diff, its processor views and its error
    // processors, and the views are grouped by deployed id into Java lists.
    val deployedMap = PreviewUtils.logDryRun(stitchTaskSpecificationService.previewDeploymentTaskDryRun(dryRunDeployment.deployment, changeSet, addOnProcessors)
      .getSteps.asScala.map(_.getImplementation).flatMap {
      case step: DryRunInvocation =>
        debug(s"Found dry run preview on stitch invocation for ${step.deployed.getName} with ${step.processors.size} processors")
        Some(step)
      case _ => None
    }.toList.map(step => {
      step.deployed.getId -> new InvocationDescriptorView(step.name, step.source, step.result,
        TextDiffFinder.textDiff(step.source, step.result),
        PreviewUtils.getProcessorViews(step.processors).asJava, step.errorProcessors.asJava)
    }).groupBy(_._1).view.mapValues(_.map(entry => entry._2).asJava).toMap)

    new PreviewResult(deployedMap)
  }

  /**
   * Needs a change set. It runs the preview stopped at the breakpoint processor, keeps only the
   * ProcessorDiff steps of the named deployed, and takes the one at invocationIndex. lift yields
   * None for an out-of-range index, which leads to the "processor not found" exception.
   */
  override def previewDryRunWithBreakpoint(deployedName: String, invocationIndex: Int, breakpoint: UUID, dryRunDeployment: DryRunDeploymentDto): InvocationDiffView = {

    val changeSet = getChangeSet(dryRunDeployment)

    if (changeSet.isDefined) {
      val steps = stitchTaskSpecificationService.previewDeploymentTaskDryRun(dryRunDeployment.deployment, changeSet,
        breakpoint, invocationIndex)
        .getSteps.asScala.map(_.getImplementation).flatMap {
        case processorDiff: ProcessorDiff => Some(processorDiff)
        case _ => None
      }.filter(_.deployed.getName == deployedName).toList lift invocationIndex

      steps match {
        case Some(processorDiff: ProcessorDiff) =>
          info(s"Found processor difference for deployed ${processorDiff.deployed.getName}, in invocation #$invocationIndex for processorId: [$breakpoint]")
          // The diff is taken from current to previous, the reverse of the source-to-result order
          // used in previewDryRun.
          new InvocationDiffView(processorDiff.current, processorDiff.previous, TextDiffFinder.textDiff(processorDiff.current, processorDiff.previous))
        case _ => throw new StitchPreviewFailedException("Error occurred while generating processors difference preview - processor not found")
      }
    } else {
      throw new StitchPreviewFailedException("Dry run with breakpoint can only run against Change Set - define a Change Set and try again")
    }
  }
}
