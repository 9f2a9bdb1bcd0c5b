/*
 * Appends a YAML-defined object to a JSON array when a stitch processor runs, registered under the
 * handler type "addYamlObject". validate checks that the processor definition has exactly one of
 * the "yaml" or "yamlFile" parameters. handle then takes the YAML text from the inline value or
 * the stored file content, parses it with the shared YAML mapper and adds the result to a copy of
 * the input array. Input that is not an array passes through unchanged, and any failure is logged
 * and rethrown.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import java.util.{Map => JMap}

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.torrotro.deployit.core.serializers.mapper.YamlSerialization.mapper
import com.torrotro.deployit.plugin.stitch.model.{StitchParameter, StitchProcessor}
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchProcessorDto
import com.torrotro.deployit.plugin.stitch.service.engine.processor.InvalidProcessorException
import com.torrotro.deployit.plugin.stitch.service.engine.processor.logger.ProcessorLogger
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object AddYamlObjectProcessorHandler {
  final val YamlParameter = "yaml"
  final val YamlFileParameter = "yamlFile"
  final val HandlerType = "addYamlObject"
}

@Component
@Autowired
class AddYamlObjectProcessorHandler extends ProcessorHandler with ProcessorLogger {

  import AddYamlObjectProcessorHandler._

  override def `type`(): String = HandlerType

  override def fileParameterName(): String = YamlFileParameter

  override def validate(processor: StitchProcessorDto): Unit = {
    val yamlParam = processor.getProcessorParameters.asScala.toList.find(_.getName == YamlParameter)
    val yamlFileParam = processor.getProcessorParameters.asScala.toList.find(_.getName == YamlFileParameter)

    // Giving both parameters is rejected, so there is never a question of which source wins.
    if (yamlFileParam.isDefined && yamlParam.isDefined)
      throw new InvalidProcessorException(
        s"${processor.describeAsString.capitalize} shouldn't have both 'yaml' and 'yamlFile' parameters defined!"
      )

    // fail for no params
    yamlParam.getOrElse(yamlFileParam.getOrElse(failWhenTemplateNotPresent(processor.describeAsString)))
  }

  /**
   * Returns Nothing, so the call type-checks as the fallback inside getOrElse chains.
   */
  private def failWhenTemplateNotPresent(processorDescription: String): Nothing = throw
    new InvalidProcessorException(s"${processorDescription.capitalize} has no 'yaml' or 'yamlFile' parameter!")

  private def getYaml(parameters: List[StitchParameter], processorDescription: String): String = {
    val yamlParam = parameters.find(_.getName == YamlParameter)
    val yamlFileParam = parameters.find(_.getName == YamlFileParameter)

    // fail for no params
    val parameter = yamlParam.getOrElse(yamlFileParam.getOrElse(failWhenTemplateNotPresent(processorDescription)))

    // The inline "yaml" value is used as is. A lone "yamlFile" needs its file content already
    // stored, or this throws.
    if (yamlParam.isDefined) parameter.getValue else parameter.getFileContent.orElseThrow(
      () => new InvalidProcessorException(s"${processorDescription.capitalize} has no fileContent for 'yamlFile' parameter saved in database!")
    )
  }

  override def handle(input: JsonNode, processor: StitchProcessor,
                      deploymentContext: DeploymentContext, params: JMap[String, AnyRef]): JsonNode = {
    Try {
      val yaml = getYaml(processor.getParameters.asScala.toList, processor.describeAsString)
      input match {
        // The input is deep-copied so the caller's array is left unchanged. For example, [a, b]
        // with yaml "k: v" becomes [a, b, {"k":"v"}].
        case arrayNode: ArrayNode => arrayNode.deepCopy().add(mapper.readTree(yaml))
        case _ => logger.info(s"Input is not an array so no transformation will be done for processor: ${processor.describeAsString}")
          input
      }
    } match {
      // A null result falls back to the original input.
      case Success(value) => if (value != null) value else input
      // The error is logged here but still rethrown, so the caller sees the failure.
      case Failure(e) => logError(e.getMessage, e)
        throw e
    }
  }
}
