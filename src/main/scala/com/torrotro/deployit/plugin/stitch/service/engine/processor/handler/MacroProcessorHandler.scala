/*
 * Runs a macro processor by looking up the macro and its processor list, turning the processor's
 * own parameters into variables, and executing that list through the pipeline executor on the
 * input JSON. One `handle` fetches the macro and its processors from the macro service. The other
 * takes a prepared map keyed by namespace and type, and passes that map down to the pipeline. Both
 * paths end in `handleInternal`, which builds the variables with `getVariables` before executing.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import java.util
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.plugin.stitch.model._
import com.torrotro.deployit.plugin.stitch.model.processor.MacroProcessor
import com.torrotro.deployit.plugin.stitch.model.specification.Macro
import com.torrotro.deployit.plugin.stitch.service._
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchProcessorDto
import com.torrotro.deployit.plugin.stitch.service.engine.pipeline.PipelineExecutor
import com.torrotro.deployit.plugin.stitch.service.engine.processor.logger.ProcessorLogger
import com.torrotro.deployit.plugin.stitch.service.engine.processor.{InvalidProcessorException, ObjectMapperFactory}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Component

import scala.collection.mutable
import scala.jdk.CollectionConverters._

@Component
@Autowired
final class MacroProcessorHandler(@Lazy pipelineExecutor: PipelineExecutor,
                                  @Qualifier("cachedMacroService") macroService: MacroService,
                                  expressionResolver: ExpressionResolver,
                                  mapperUtilsScala: ObjectMapperFactory
                                 ) extends ProcessorHandler with ProcessorLogger {

  override def `type`(): String = "__xld_stitch_internal_macro__"

  override def fileParameterName(): String = null

  /**
   * Does nothing, so every processor DTO passes validation.
   */
  override def validate(processor: StitchProcessorDto): Unit = ()

  private def handleInternal(input: JsonNode, `macro`: Macro, processor: StitchProcessor, deploymentContext: DeploymentContext, params: Map[String, Object], macroList: List[Processor],
                             macroProcessors: Map[String, List[MacroProcessor]] = Map.empty) = {

    logger.debug("Macro found: " + `macro`)
    logger.trace(s"Searching for processors by macro [${`macro`.toString}]...")

    // The caller's params are copied into a new mutable map, because `getVariables` and the
    // expression resolver take a mutable map.
    val variables = getVariables(processor, `macro`, deploymentContext, new mutable.HashMap[String, Object]() ++ params)
    logger.trace(s"Resolved macro variables: $variables")

    // The params are appended after the variables, so the caller's value wins on a duplicate key:
    // variable env=dev plus param env=prod gives prod.
    pipelineExecutor.execute(input, macroList, deploymentContext, variables ++ params, macroProcessors).result
  }

  private def getMacroDetailsForProcessors(processor: StitchProcessor, macroList: List[MacroProcessor]) = {
    // Only the first entry's macro is used; an empty list throws InvalidProcessorException.
    val `macro`: Macro = macroList.headOption.getOrElse(throw new InvalidProcessorException(s"Macro not found for type [${processor.getType}]")).`macro`
    `macro`
  }

  // Looks up the macro and its processors through the macro service
  override def handle(input: JsonNode, processor: StitchProcessor, deploymentContext: DeploymentContext, params: util.Map[String, Object]): JsonNode = {
    val `macro` = macroService.getMacro(processor)

    val processors = macroService.getMacroProcessors(`macro`.id)
    logger.trace("Processors found: " + processors)

    handleInternal(input, `macro`, processor, deploymentContext, params.asScala.toMap, processors)
  }

  // Uses the given macro processors, keyed by "<namespace>-<type>"
  def handle(input: JsonNode, processor: StitchProcessor, deploymentContext: DeploymentContext, params: util.Map[String, Object], macroProcessors: Map[String, List[MacroProcessor]]): JsonNode = {
    // For example, namespace "core" and type "copy" give the key "core-copy"; a key that is absent
    // throws.
    val key = processor.getNamespaceName + "-" + processor.getType
    val macroList = macroProcessors.getOrElse(key, throw new InvalidProcessorException(s"Macro not found for type [${processor.getType}]"))

    val `macro` = getMacroDetailsForProcessors(processor, macroList)

    handleInternal(input, `macro`, processor, deploymentContext, params.asScala.toMap, macroList, macroProcessors)
  }

  private def getVariables(processor: StitchProcessor, `macro`: Macro, deploymentContext: DeploymentContext, params: mutable.Map[String, Object]): mutable.Map[String, Object] = {
    // Each value is parsed as JSON: objects become Maps, arrays Lists, numbers boxed Doubles ("3"
    // gives 3.0) and booleans Booleans. Any other JSON, such as a quoted string, keeps the raw
    // text. On duplicate names the later parameter overwrites the earlier one.
    val unresolved = processor.getParameters.asScala.toList.foldLeft(mutable.Map.empty[String, Object]) { (acc, param) =>
      val key = param.getName
      val value = try {
        val tree: JsonNode = mapperUtilsScala.mapper.readTree(param.getValue)
        tree match {
          case node if node.isObject => mapperUtilsScala.mapper.convertValue(node, classOf[util.Map[String, Object]])
          case node if node.isArray => mapperUtilsScala.mapper.convertValue(node, classOf[util.List[String]])
          case node if node.isNumber => Double.box(node.asDouble())
          case node if node.isBoolean => Boolean.box(node.asBoolean())
          case _ => param.getValue
        }
      } catch {
        // Text that is not JSON, such as abc, is kept as written; any other failure propagates.
        case _: JsonParseException => param.getValue
        case e: Exception => throw e
      }
      acc.addOne(key -> value)
    }

    val ruleParameters = expressionResolver.resolveParameters(unresolved, deploymentContext, params)

    `macro`.parameters.asScala.toList.foldLeft(ruleParameters) {
      case (acc, defaultParam) =>
        // A macro default applies only when the name is missing after resolution; a key already
        // mapped, even to null, keeps its value.
        val param = acc.get(defaultParam.name)
        if (param.isEmpty) {
          acc ++ mutable.Map(defaultParam.name -> defaultParam.value)
        } else {
          acc
        }
    }
  }

}

object MacroProcessorHandler {
  /**
   * Constants for a colon delimiter and the parameter name "parameters"; neither is read in this
   * class.
   */
  val NamespaceDelimiter = ":"
  val ParametersParameter = "parameters"
}
