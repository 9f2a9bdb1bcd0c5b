/*
 * Checks parsed stitch rule and macro definitions, collecting readable problem messages and
 * raising StitchRepositoryLoadException when any are found. validateFileFormatting scans raw file
 * text for document separation, and validateRuleExist checks that one loaded file has content.
 * validateLoadedRules walks every definition, sends each spec entry to validateRuleProcessors or
 * validateProcessors, then checks rule-name uniqueness per namespace across all files. Messages
 * for one definition share a buffer, so a single exception reports them all.
 */
package com.torrotro.deployit.plugin.stitch.service

import scala.collection.mutable.ListBuffer
import scala.io.Source
import scala.util.{Failure, Success, Using}

import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryLoadException
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.StitchDefinitionsWithContent
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{RuleSpecDTO, StitchDefinitionDTO}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.ProcessorHandlerRegistry
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.MacroProcessorHandler.NamespaceDelimiter
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.MacroProcessorHandler
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil._

@Service
@Autowired
class ValidationServiceImpl(processorHandlerRegistry: ProcessorHandlerRegistry) extends ValidationService with Logging {

  /**
   * Only lines starting with "kind" or "---" count, and each adjacent pair must hold one of each:
   * "kind, ---, kind" passes while "kind, kind" or "---, ---" throws.
   */
  override def validateFileFormatting(filePath: String): Unit = {
    Using(Source.fromFile(filePath)) { resource =>
      val filteredLines = resource.getLines().filter(line => line.startsWith("kind") || line.startsWith("---")).toList
      if (filteredLines.length > 1) {
        // Two consecutive "kind" lines or two consecutive "---" lines mean the documents are not separated properly
        filteredLines.sliding(2).foreach(pair => {
          if (pair.count(_.startsWith("kind")) > 1 || pair.count(_.startsWith("---")) > 1) {
            throw StitchRepositoryLoadException(s"File parsing error [$filePath]: multi-document files should have proper separation between definitions")
          }
        })
      }
    } match {
      // Using turns both read errors and the exception thrown above into Failure, so rethrowing
      // here lets callers see the original exception.
      case Failure(e) => throw e
      case Success(_) => ()
    }
  }

  /**
   * The namespace entry already holds every rule name seen so far in all files, so a name repeated
   * in a later file is reported against that file's location.
   */
  private def validateNamespaceUniqueness(namespaceNameToRulesMap: Map[String, List[String]],
                                          stitch: StitchDefinitionsWithContent, exceptions: ListBuffer[String], namespace: String) = {
    val duplicateNames = findDuplicateElements(namespaceNameToRulesMap(namespace))
    if (duplicateNames.nonEmpty) exceptions += s"Found duplicate rule names [${duplicateNames.mkString(", ")}] in namespace [$namespace] in source, duplicate detected in [${stitch.contentLocation}]."
  }

  /**
   * Checks continue after each problem; a DeployitException from any step ends only the current
   * processor's checks, and the remaining processors are still examined.
   */
  private def validateProcessors(rule: RuleSpecDTO, exceptions: ListBuffer[String]): Unit = {
    if (isNil(rule.name)) {
      exceptions += "Stitch rule name should not be empty"
    }

    if (rule.processor == null || rule.processor.isEmpty) exceptions += s"Stitch rule ${rule.name} should not have empty processors list"
    else {
      rule.processor.foreach(processor => {
        try {
          if (isNil(processor.processorType)) exceptions += s"Stitch processor under rule ${rule.name} should not have empty processor type"
          // Lookup happens even for a blank type; if it throws a DeployitException, the catch
          // below records it.
          val handler = processorHandlerRegistry.handlerFor(processor.processorType)
          if (isNil(processor.description)) {
            exceptions += s"Stitch processor under rule ${rule.name} should not have empty description"
          } else if (processor.parameters == null || processor.parameters.isEmpty) {
            // Macro processors may have no parameters; every other handler requires at least one.
            handler match {
              case _: MacroProcessorHandler => ()
              case _ => exceptions += s"Stitch processor under rule ${rule.name} should not have empty parameters list"
            }
          } else {
            // Phase errors are recorded without aborting, so handler.validate still runs.
            try {
              processor.validatePhase()
            } catch {
              case ex: StitchRepositoryLoadException =>
                exceptions += ex.message
            }
            handler.validate(processor)
          }
          // Runs for each processor whose earlier steps did not throw, including those with a
          // missing description.
          processor.validateMergePath()
        } catch {
          case e: DeployitException => exceptions += e.getMessage
        }
      })
    }

  }

  /**
   * Rules, unlike macros, also need a non-null condition map whose keys all appear in
   * SupportedRuleConditions; an empty map passes.
   */
  private def validateRuleProcessors(rule: RuleSpecDTO, exceptions: ListBuffer[String]): Unit = {
    validateProcessors(rule, exceptions)

    if (rule.condition == null)
      exceptions += s"Stitch rule ${rule.name} should not have empty conditions list!"
    else {
       rule.condition.keys.filter(!RuleProcessorService.SupportedRuleConditions.contains(_)).foreach(key =>
         exceptions += s"Unsupported rule condition: $key")
    }
  }

  /**
   * foreach forces the whole LazyList, so the returned list is the same, fully memoized instance.
   * Validation stops at the first definition with any message, joined by newlines into the
   * exception.
   */
  @throws[StitchRepositoryLoadException]
  override def validateLoadedRules(stitchDefinitionsWithFile: LazyList[StitchDefinitionsWithContent]): LazyList[StitchDefinitionsWithContent] = {
    // Shared by all files and definitions so uniqueness holds per namespace for the whole source.
    var namespaceNameToRulesMap = Map[String, List[String]]()
    stitchDefinitionsWithFile.foreach { stitchDefinition =>
      stitchDefinition.stitchDefinitions.foreach { stitch: StitchDefinitionDTO =>
        val exceptions = new ListBuffer[String]()
        if (!(stitch.kind == "Rules" || stitch.kind == "Macros"))
          exceptions += s"Stitch rules kind should be either 'Rules' or 'Macros' and not '${stitch.kind}'"

        if (isNil(stitch.namespace)) {
          exceptions += "Namespace name should not be empty"
        } else if (stitch.namespace.contains(NamespaceDelimiter)) {
          exceptions += s"Namespace name '${stitch.namespace}' should not contain '$NamespaceDelimiter'"
        }

        if (stitch.spec == null || stitch.spec.isEmpty) {
          exceptions += s"Stitch rules from ${stitchDefinition.contentLocation} should not have empty ${stitch.kind.toLowerCase} specification"
        } else {
          stitch.spec.foreach {
            // Kind "Rules" gets processor and condition checks; any other kind, even an invalid
            // one, gets processor checks only.
            case r: RuleSpecDTO if stitch.kind == "Rules" => validateRuleProcessors(r, exceptions)
            case m: RuleSpecDTO => validateProcessors(m, exceptions)
          }

          val namespace = stitch.namespace
          if(!namespaceNameToRulesMap.contains(namespace)) {
            namespaceNameToRulesMap += (namespace -> List())
          }
          val list = namespaceNameToRulesMap(namespace)
          namespaceNameToRulesMap += (namespace -> (list ::: stitch.spec.map(_.name)))

          validateNamespaceUniqueness(namespaceNameToRulesMap, stitchDefinition, exceptions, namespace)
        }

        if (exceptions.nonEmpty) {
          throw StitchRepositoryLoadException(exceptions.mkString("\n"))
        }
      }
    }
    stitchDefinitionsWithFile
  }

  /**
   * Fails when the file has no definitions, or when every spec is null or empty, as with two
   * definitions that both have null specs.
   */
  override def validateRuleExist(stitchDefinitionsWithFile: StitchDefinitionsWithContent): Unit = {
    val stitchDefinitions = stitchDefinitionsWithFile.stitchDefinitions
    if (stitchDefinitions == null || stitchDefinitions.isEmpty) {
      throw StitchRepositoryLoadException(s"In stitch-rules file there should be at least one stitch definition!")
    } else if (stitchDefinitions.flatMap(x => if (x.spec == null) Nil else x.spec).isEmpty) {
      throw StitchRepositoryLoadException(s"In stitch-rules file there should be at least one Rule or Macro definition!")
    }
  }

}
