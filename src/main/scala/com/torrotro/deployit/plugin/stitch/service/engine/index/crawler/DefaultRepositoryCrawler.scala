/*
 * Loads rule definitions from every entry directly under a root directory and checks them before
 * anything uses them. crawl parses each YAML file with a snippet-aware parser and rejects any
 * file-name parameter that resolves outside the root. It then loads the contents of the referenced
 * files into each processor and rereads the raw YAML. validateLoadedRules then walks the whole
 * stream, and only a stream with no validation errors is returned. All parsing goes through one
 * mapper in the companion object, shared by every crawl.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.crawler

import java.io.FileNotFoundException
import java.nio.file.Paths

import com.fasterxml.jackson.databind.{DeserializationFeature, JsonMappingException}
import com.fasterxml.jackson.dataformat.yaml.{YAMLFactory, YAMLMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.torrotro.deployit.core.serialization.YamlSerialization
import com.torrotro.deployit.engine.spi.exception.DeployitException
import com.torrotro.deployit.plugin.api.flow.ExecutionContext
import com.torrotro.deployit.plugin.stitch.service.RuleProcessorService.SupportedRuleConditions
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.{StitchRepositoryLoadException, StitchRepositoryParseException}
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter.{FolderSourceEntryAdapter, SourceEntryAdapter}
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.parser.{SnippetRange, StructSnippetAwareParser}
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{ParametersDTO, ProcessorDTO, RuleSpecDTO, StitchDefinitionDTO}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.ProcessorHandlerRegistry
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.MacroProcessorHandler
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil
import grizzled.slf4j.Logging
import io.tmos.arm.Implicits._
import org.apache.commons.io.IOUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/**
 * Spring component whose only collaborator is the processor handler registry. The registry decides
 * which parameter keys name files and which handler validates each processor type.
 */
@Component
@Autowired
class DefaultRepositoryCrawler(processorHandlerRegistry: ProcessorHandlerRegistry) extends RepositoryCrawler with Logging {
  import DefaultRepositoryCrawler._

  /**
   * The file handle is managed by the map block and is closed when the block finishes. readValues
   * with readAll returns one DTO per YAML document, so a file holding several documents yields
   * several definitions.
   */
  private def parseYamlFile(entry: SourceEntryAdapter): (List[StitchDefinitionDTO], Map[String, SnippetRange]) = {
    try {
      entry.read().manage.map { file =>
        val yamlParser = yamlFactory.createParser(file)
        // The wrapping parser records a SnippetRange for the entries matched by these patterns,
        // and the result map is built from them once all values have been read.
        val wrappedParser = new StructSnippetAwareParser(yamlParser, "/spec/(\\d+).*".r, "/spec/\\d+/name".r)
        val definitions = mapper.readValues(wrappedParser, classOf[StitchDefinitionDTO]).readAll().asScala.toList
        (definitions, wrappedParser.snippets.toMap)
      }
    } catch {
      // Only mapping errors are logged and rewrapped as parse exceptions; any other exception from
      // reading or parsing propagates unchanged.
      case e: JsonMappingException =>
        warn(s"Couldn't parse ${entry.path}, error was: ${e.getMessage}", e)
        throw StitchRepositoryParseException(e, s"Error parsing ${entry.path}: ${e.getMessage}")
    }
  }

  /**
   * Fills parametersWithContent on each processor in place, so it must run after
   * checkParameterFileLocations has rejected paths outside the root.
   */
  private def parseProcessorParameters(values: List[StitchDefinitionDTO], entry: SourceEntryAdapter) = {
      values
        .filter(_.spec != null)
        .foreach { rule =>
          rule.spec
            .filter(_.processor != null)
            .foreach(_.processor
              .filter(_.parameters != null)
              .foreach { proc: ProcessorDTO =>
                // transform keeps every key. File-name parameters get their location and the text
                // of the file it points to; all other parameters get null for both.
                proc.parametersWithContent = proc.parameters.transform { (key, value) =>
                  // file name parameters are resolved relative to the definition file and loaded with their content
                  if (processorHandlerRegistry.fileNameParameterSupported(key)) {
                    val fileLocation = value.asText
                    val relativePath = Paths.get(fileLocation)
                    // A relative value such as "tpl/a.yaml" in /repo/x/rules.yaml resolves to
                    // /repo/x/tpl/a.yaml.
                    val parentPath = Paths.get(entry.path).getParent
                    val fileAdapter = new FolderSourceEntryAdapter(parentPath.resolve(relativePath).toString)
                    try {
                      ParametersDTO(value, fileLocation, fileAdapter.read().manage.map(IOUtils.toString(_)))
                    } catch {
                      // A missing referenced file fails the whole crawl with a load exception
                      // rather than a parse error.
                      case _: FileNotFoundException =>
                        throw StitchRepositoryLoadException(s"File for parameter [$key] with value [$fileLocation] could not be found!")
                    }
                  } else {
                    ParametersDTO(value, null, null)
                  }
                }
              })
        }
  }

  /**
   * Throws on the first file-name parameter whose target lies outside the root. The target is
   * resolved the same way as in parseProcessorParameters, but it is made absolute and normalized
   * first.
   */
  private def checkParameterFileLocations(values: List[StitchDefinitionDTO], entry: SourceEntryAdapter, rootLocation: String): Unit = {
    val rootPath = Paths.get(rootLocation).toAbsolutePath.normalize
    for {
      rule <- values if rule.spec != null
      spec <- rule.spec if spec.processor != null
      proc <- spec.processor if proc.parameters != null
      (key, value) <- proc.parameters if processorHandlerRegistry.fileNameParameterSupported(key)
    } {
      val fileLocation = value.asText
      // Normalizing removes "..", so with root /repo, entry /repo/a/r.yaml and value
      // "../../etc/x", the path becomes /etc/x and is rejected. Path.startsWith compares whole
      // name elements, so /repo2 does not count as being inside /repo.
      val filePath = Paths.get(entry.path).getParent.resolve(Paths.get(fileLocation)).toAbsolutePath.normalize
      if (!filePath.startsWith(rootPath)) {
        throw StitchRepositoryLoadException(s"File for parameter [$key] with value [$fileLocation] is outside of the configured root location [$rootLocation]!")
      }
    }
  }

  /**
   * Gives the entry path relative to the root, for example /repo and /repo/a/b.yaml give
   * "a/b.yaml".
   */
  private def getFileLocation(repoLocation: String, child: SourceEntryAdapter): String = {
    val repoPath = Paths.get(repoLocation)
    val childPath = Paths.get(child.path)
    repoPath.relativize(childPath).toString
  }

  /**
   * foreach forces the whole stream, so every file is parsed and loaded before any result is
   * returned. Errors are gathered per definition, and the first definition with any error ends the
   * walk through a non-local return carrying all of that definition's messages.
   */
  private def validateLoadedRules(stitchDefinitionsWithFile: Stream[StitchDefinitionsWithContent]): Either[StitchRepositoryLoadException, Stream[StitchDefinitionsWithContent]] = {
    // Rule names are gathered per namespace across all files seen so far, so duplicates are also
    // caught between files.
    var namespaceNameToRulesMap = Map[String, List[String]]()
    stitchDefinitionsWithFile.foreach { stitchDefinition =>
      stitchDefinition.stitchDefinitions.foreach { stitch =>
        val exceptions = new ListBuffer[String]()
        if(stitch.kind != null) {
          if ((stitch.kind != "Rules") && (stitch.kind != "Macros")) {
            exceptions += s"Stitch rules kind should be either 'Rules' or 'Macros' and not '${stitch.kind}'"
          }
        } else {
          exceptions += s"Stitch rules kind should be either 'Rules' or 'Macros' and not '${stitch.kind}'"
        }
        if(stitch.namespace.contains(MacroProcessorHandler.NamespaceDelimiter)) {
          exceptions += s"Namespace name '${stitch.namespace}' should not contain '${MacroProcessorHandler.NamespaceDelimiter}'"
        }
        if(stitch.spec != null && !stitch.spec.isEmpty) {
          stitch.spec.foreach {
            // Rules also get their conditions checked; any other kind, such as Macros, only gets
            // the processor checks.
            case dto: RuleSpecDTO if stitch.kind == "Rules" => validateRuleProcessors(dto, exceptions)
            case dto: RuleSpecDTO => validateProcessors(dto, exceptions)
          }
          val namespace = stitch.namespace
          if(!namespaceNameToRulesMap.contains(namespace)) {
            namespaceNameToRulesMap += (namespace -> List())
          }
          val list = namespaceNameToRulesMap(namespace)
          // Example: namespace "n" with [a, b] in one file and [b] in a later one gives [a, b, b].
          // That reports b against the later file.
          namespaceNameToRulesMap += (namespace -> (list ::: stitch.spec.map(r => r.name)))
          validateNamespaceUniqueness(namespaceNameToRulesMap, stitchDefinition, exceptions, namespace)
        } else {
          exceptions += s"Stitch rules from ${stitchDefinition.contentLocation} should not have empty ${Option(stitch.kind).map(_.toLowerCase).getOrElse("")} specification"
        }
        if(exceptions.nonEmpty) {
          return Left(StitchRepositoryLoadException(exceptions.mkString("\n")))
        }
      }
    }
    Right(stitchDefinitionsWithFile)
  }

  /**
   * The message names only the current definition's location, not where the first copy of the name
   * appeared.
   */
  private def validateNamespaceUniqueness(namespaceNameToRulesMap: Map[String, List[String]], stitch: StitchDefinitionsWithContent, exceptions: ListBuffer[String], namespace: String) = {
    val duplicateNames = StringUtil.findDuplicateElements(namespaceNameToRulesMap(namespace))
    if (duplicateNames.nonEmpty) {
      exceptions += s"Found duplicate rule names [${duplicateNames.mkString(", ")}] in namespace [$namespace] in source, duplicate detected in [${stitch.contentLocation}]."
    } else ()
  }

  /**
   * Every processor is checked, and each problem is added to the shared buffer instead of stopping
   * at the first one.
   */
  private def validateProcessors(rule: RuleSpecDTO, exceptions: ListBuffer[String]): Unit = {
    if (rule.processor != null && !rule.processor.isEmpty) {
      rule.processor.foreach { processor =>
        try {
          // An unknown processor type is expected to surface as a DeployitException, which the
          // catch below records as a message.
          val handler = processorHandlerRegistry.handlerFor(processor.processorType)
          if (processor.description != null && !processor.description.isEmpty) {
            if (processor.parameters != null && !processor.parameters.isEmpty) {
              try {
                processor.validatePhase
              } catch {
                case ex: StitchRepositoryLoadException => exceptions += ex.message
              }
              handler.validate(processor)
            } else if (!handler.isInstanceOf[MacroProcessorHandler]) {
              exceptions += s"Stitch processor under rule ${rule.name} should not have empty parameters list"
            }
          } else {
            exceptions += s"Stitch processor under rule ${rule.name} should not have empty description"
          }
          // The merge path is checked for every processor, even after description or parameter
          // errors have been recorded.
          processor.validateMergePath
        } catch {
          case e: DeployitException => exceptions += e.getMessage
        }
      }
    } else {
      exceptions += s"Stitch rule ${rule.name} should not have empty processors list"
    }
  }

  /**
   * The condition map must be present. Each key not listed in SupportedRuleConditions produces its
   * own message.
   */
  private def validateRuleProcessors(rule: RuleSpecDTO, exceptions: ListBuffer[String]): Unit = {
    validateProcessors(rule, exceptions)
    if(rule.condition == null) {
      exceptions += s"Stitch rule ${rule.name} should not have empty conditions list!"
    } else {
      rule.condition.keys
        .filter(!SupportedRuleConditions.contains(_))
        .foreach(key => exceptions += s"Unsupported rule condition: $key")
    }
  }

  /**
   * A missing root or a root that is a file fails at once with a load exception, before any entry
   * is listed.
   */
  override def crawl(adapter: SourceEntryAdapter)(implicit ctx: ExecutionContext): Stream[StitchDefinitionsWithContent] = {
    if (!adapter.exists) {
      throw StitchRepositoryLoadException(s"Configured root location [${adapter.path}] does not exist.")
    }
    if (adapter.isFile) {
      throw StitchRepositoryLoadException(s"Configured root location [${adapter.path}] points to file but must be a directory.")
    }

    validateLoadedRules {
      adapter.list.map(entry => (entry, parseYamlFile(entry))).flatMap { case (entry, (dtoList, parseContext)) =>
      // The root prefix is stripped so that log lines show paths relative to the root.
      ctx.logOutput(s"[${entry.path.stripPrefix(adapter.path)}] contains [${dtoList.length}] stitch definitions:")
      dtoList.zipWithIndex.foreach {
        case (dto, index) =>
          if (dto.spec != null && dto.spec.nonEmpty)
            ctx.logOutput(s"$index -> For kind [${dto.kind}] found [${dto.spec.map(_.name).mkString(", ")}]")
      }
      // The root check must precede parameter loading so that no file outside the root is ever
      // read.
      checkParameterFileLocations(dtoList, entry, adapter.path)
      parseProcessorParameters(dtoList, entry)
      // The file is opened a second time to keep its raw text next to the parsed DTOs.
      val originalYaml = entry.read().manage.map(IOUtils.toString(_))
      Option(StitchDefinitionsWithContent(dtoList, parseContext, getFileLocation(adapter.path, entry), originalYaml))
    }
    } match {
      // Validation failures are logged to the execution context before being rethrown to the
      // caller.
      case Left(exception) =>
        ctx.logError(s"Validation errors found while indexing [${exception.message}]")
        throw exception
      case Right(stream) => stream
    }
  }
}

/**
 * Shared parsing state used by every crawler instance.
 */
object DefaultRepositoryCrawler {
  val yamlFactory = new YAMLFactory()
  /**
   * copy gives this crawler its own mapper, so registering the Scala module and relaxing
   * unknown-property handling does not change the shared YamlSerialization mapper.
   */
  val mapper: YAMLMapper = YamlSerialization.mapper.copy()
  mapper.registerModule(DefaultScalaModule)
  // Unknown YAML keys are ignored instead of failing deserialization.
  mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
}
