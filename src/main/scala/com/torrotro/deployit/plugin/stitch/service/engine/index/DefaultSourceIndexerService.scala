/*
 * Indexes stitch definitions from configured sources into the stitch repositories. scanSource
 * picks a scanner for the source, wrapping a git source that has a branch as GitSourceBranch, and
 * runs the scan. It then deletes the source's previous index rows. For each scanned file it stores
 * one shared content row, plus each definition with its namespace, specifications, processors,
 * processor parameters and rule conditions or macro parameters. A specification whose name clashes
 * within its namespace and branch aborts the scan; a full run is recorded through the sync state
 * service.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.stitch.dao._
import com.torrotro.deployit.plugin.stitch.dao.jpa.SpecificationRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.dao.jpa.parameters.ProcessorParameterRepository
import com.torrotro.deployit.plugin.stitch.dao.jpa.processor.ProcessorRepository
import com.torrotro.deployit.plugin.stitch.model._
import com.torrotro.deployit.plugin.stitch.model.ci.{BaseSource, GitSource}
import com.torrotro.deployit.plugin.stitch.model.parameter.MacroParameter
import com.torrotro.deployit.plugin.stitch.model.specification.{Macro, Rule}
import com.torrotro.deployit.plugin.stitch.service.SourceSyncStateService
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryLoadException
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.StitchDefinitionsWithContent
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser.SnippetRange
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{RuleSpecDTO, StitchDefinitionDTO}
import com.torrotro.deployit.plugin.stitch.service.engine.index.scanner.SourceScanner
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import grizzled.slf4j.Logging
import org.apache.commons.lang3.exception.ExceptionUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.util.Try

@Service
@Autowired
@TransactionalStitchService
class DefaultSourceIndexerService(repositoryService: RepositoryService,
                                  namespaceRepository: NamespaceRepository,
                                  stitchDefinitionRepository: StitchDefinitionRepository,
                                  specificationRepository: SpecificationRepository,
                                  ruleConditionRepository: RuleConditionRepository,
                                  macroParameterRepository: MacroParameterRepository,
                                  processorRepository: ProcessorRepository,
                                  processorParameterRepository: ProcessorParameterRepository,
                                  sourceScannerRegistry: SourceScannerRegistry,
                                  contentRepository: ContentRepository,
                                  sourceSyncStateService: SourceSyncStateService,
                                  indexCleaner: IndexCleaner
                                 ) extends SourceIndexerService with Logging {

  import scala.jdk.CollectionConverters._

  /**
   * Reuses the stored namespace of this name and adds it only on first use, so definitions from
   * several files with the same namespace name share one row.
   */
  private def getOrCreateNamespace(namespaceName: String): Namespace = {
    namespaceRepository.get(namespaceName).getOrElse {
      namespaceRepository.add(Namespace(namespaceName))
    }
  }

  /**
   * Removes earlier index rows keyed by the source's internal id and the branch, passing None
   * through unchanged.
   */
  private def cleanUp(source: BaseSource, branchName: Option[String]): Unit = {
    debug(s"Cleaning up previous records of source: $source")
    indexCleaner.cleanForSource(sourceId = source.get$internalId, branchName = branchName)
  }

  /**
   * Lists every BaseSource entity known to the repository service and hands each to scanSource in
   * turn.
   */
  @Deprecated
  override def index()(implicit ctx: ExecutionContext): Unit = {
    repositoryService.listEntities[BaseSource](new SearchParameters().setType(Type.valueOf(classOf[BaseSource]))).asScala.foreach(scanSource(_))
  }

  /**
   * Builds the definition model tied to source, branch (null when absent), namespace and shared
   * content row, and returns the stored entity so its specifications can reference it.
   */
  private def persistStitchDefinition(sourceId: Int, branchName: String, namespace: Namespace, stitchDefinition: StitchDefinitionDTO, stitchContent: StitchContent): StitchDefinition = {
    stitchDefinitionRepository.add(stitchDefinition.toModel(sourceId, branchName, namespace, stitchContent))
  }

  private def persistRuleAndMacroSpecifications(sourceId: Integer,
                                                branchName: Option[String],
                                                namespace: Namespace,
                                                definition: StitchDefinition,
                                                specs: List[RuleSpecDTO],
                                                content: StitchContent,
                                                parserContext: Map[String, SnippetRange]): Unit = {
    specs.foreach { spec =>
      // The snippet range is found by the specification's name in the file's parser context; a
      // name with no range aborts the load with StitchRepositoryLoadException.
      val specification = spec.toModel(
        sourceId, branchName, namespace, definition, content,
        parserContext.getOrElse(spec.name, throw StitchRepositoryLoadException(s"Cannot find snippet range for specification ${spec.name}"))
      )
      // Checked before the add, so a clash with any stored specification, including one written
      // earlier in this same scan, stops before the duplicate is written.
      validateSpecificationUniqueness(namespace, specification, branchName.orNull)
      val saved = specificationRepository.add(specification)
      // The zero-based position goes into the processor model, keeping declaration order: the
      // second processor gets 1. Its parameters are built from the saved processor, so they can
      // only be added after it.
      spec.processor.zipWithIndex.foreach { case (processor, i) =>
        val savedProcessor = processorRepository.add(processor.toModel(sourceId, namespace, definition, saved, i))
        val params = processor.parametersModel(sourceId, savedProcessor)
        processorParameterRepository.add(params)
      }
      // Rules get one condition row per key/value pair, and macros one parameter row per pair.
      saved match {
        case rule: Rule =>
          for ((conditionKey, conditionValue) <- spec.condition) {
            ruleConditionRepository.add(RuleCondition(sourceId, rule, conditionKey, conditionValue))
          }
        case macroSpec: Macro =>
          for ((parameterKey, parameterValue) <- spec.parameters) {
            macroParameterRepository.add(MacroParameter(sourceId, macroSpec, parameterKey, parameterValue))
          }
      }
    }
  }

  /**
   * Stores one scanned file: a single StitchContent row with its location and text is added first
   * and shared by every definition from that file.
   */
  private def persistStitchDefinition(source: BaseSource, stitchDefinitionsWithFile: StitchDefinitionsWithContent, branchName: Option[String]): Unit = {
    val sourceId = source.get$internalId
    val stitchContent = contentRepository.add(
      StitchContent(
        sourceId = sourceId,
        branchName = branchName.orNull,
        contentLocation = stitchDefinitionsWithFile.contentLocation,
        content = stitchDefinitionsWithFile.content)
    )
    stitchDefinitionsWithFile.stitchDefinitions.foreach { stitchDefinition =>
      val namespace = getOrCreateNamespace(stitchDefinition.namespace)
      val definition = persistStitchDefinition(sourceId, branchName.orNull, namespace, stitchDefinition, stitchContent)
      persistRuleAndMacroSpecifications(sourceId, branchName, namespace, definition, stitchDefinition.spec, stitchContent, stitchDefinitionsWithFile.parserContext)
    }
  }

  /**
   * Option(null) is None, so a missing branch checks namespace and name only, while a branch such
   * as "main" also matches on that branch; any hit throws naming the kind, name and namespace.
   */
  private def validateSpecificationUniqueness(namespace: Namespace, specification: Specification, branchName: String): Unit = {
    val spec = Option(branchName) match {
      case Some(branch) =>
        specificationRepository.getByNamespaceAndNameAndBranchName(namespace.name, specification.name, branch)
      case None =>
        specificationRepository.getByNamespaceAndName(namespace.name, specification.name)
    }
    if (spec.isDefined) throw StitchRepositoryLoadException(s"${specification.getKind} with ${specification.name} already exists in namespace ${namespace.name}")
  }

  /**
   * Logs to the task's execution log when a context is given, else to a plain ExecutionLogger. A
   * non-fatal error inside the scan is logged and, since Try.recover wraps a throw from its
   * handler, comes back as Failure with the same exception.
   */
  def scanSource(source: BaseSource, branchName: Option[String], ctx: Option[ExecutionContext] = None): Try[Any] = {
    val (executionLogger, syncTaskId) = ctx match {
      case Some(context) =>
        val syncTaskId = Option(context.getTask).map(_.getId)
        (new ExecutionContextLogger(context), syncTaskId)
      case None =>
        (new ExecutionLogger(), None)
    }

    // A git source with a given branch is scanned as that branch only
    val evalSource = (source, branchName) match {
      case (gitSource: GitSource, Some(branch)) => GitSourceBranch(gitSource, Option(branch))
      case _ => source
    }

    // The scanner is chosen by the runtime class of evalSource, so a branched git source needs one
    // registered for GitSourceBranch. A missing scanner throws outside the Try and reaches the
    // caller directly.
    sourceScannerRegistry.scannerFor(evalSource.getClass) match {
      case scanner: SourceScanner =>
        debug(s"Indexing source: $evalSource using scanner: ${scanner.getClass}")
        Try {
          val scanResult = scanner.scan(evalSource, executionLogger)
          executionLogger.log(s"Total of [${scanResult.stitchDefinitions.length}] stitch definitions found")
          debug(s"Found: ${scanResult.stitchDefinitions.length} stitch definitions.")
          // Runs only after a successful scan, so an unreadable source keeps its old index; this
          // and later writes use the original source, not the branch wrapper, so rows stay keyed
          // by its internal id.
          cleanUp(source, branchName)
          executionLogger.log("Persisting stitch definitions...")
          scanResult.stitchDefinitions.foreach(persistStitchDefinition(source, _, branchName))
          executionLogger.log("Stitch definitions persisted")
          // Reached only when every file was persisted; records the scan's source info for this
          // branch.
          sourceSyncStateService.successSync(source.get$internalId, scanResult.stitchSourceInfo, branchName)
        } recover {
          case e: Throwable =>
            val rootCause = Option(ExceptionUtils.getRootCause(e)).getOrElse(e).toString
            debug(s"Indexing of ${source.getId} failed with following exception", e)
            executionLogger.error(s"Indexing of ${source.getId} failed with following exception", e)
            throw e
        }
      case _ =>
        throw StitchRepositoryLoadException("Could not match scanner for the repository")
    }
  }
}

/**
 * Holds Statistics, a printable record of a namespace, a list of names and two maps of counts.
 */
object DefaultSourceIndexerService {

  case class Statistics(namespace: String, rules: List[String],
                        ruleConditions: Map[String, Long], ruleProcessors: Map[String, Long]) {
    /**
     * Prints each map as {key -> value,...}; for example, ruleConditions Map("r1" -> 2) appears as
     * {r1 -> 2}.
     */
    override def toString: String =
      s"""Statistics(
         |   namespace: $namespace,
         |   rules: $rules,
         |   ruleConditions: ${ruleConditions.mkString("{", ",", "}")},
         |   ruleProcessors: ${ruleProcessors.mkString("{", ",", "}")},
         |)""".stripMargin
  }

}
