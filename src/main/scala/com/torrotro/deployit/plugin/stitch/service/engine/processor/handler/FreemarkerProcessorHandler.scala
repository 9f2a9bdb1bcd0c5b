/*
 * Renders a FreeMarker template kept in a processor's parameters and parses the rendered text as
 * JSON. validate runs on the processor DTO and requires exactly one of the inline template and
 * templateFile parameters. handle runs per deployment and reads the template source, inline value
 * first and stored file content otherwise. It then builds the data model from the resolved
 * variables plus the deployment context and call params, renders, and returns the output as a
 * Jackson tree. Any failure inside handle is logged and rethrown.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.plugin.stitch.model.{StitchParameter, StitchProcessor}
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchProcessorDto
import com.torrotro.deployit.plugin.stitch.service.engine.processor.{InvalidProcessorException, ObjectMapperFactory}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.FreemarkerProcessorHandler.{TemplateFileParameter, TemplateParameter, VariablesParameter}
import freemarker.template._
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import com.torrotro.deployit.plugin.stitch.service.engine.processor.logger.ProcessorLogger

import java.io._
import scala.jdk.CollectionConverters._
import java.{util => ju}
import scala.util.{Failure, Success, Try}

/**
 * Parameter names are matched exactly against each parameter's getName, and HandlerType is what
 * `type` reports.
 */
object FreemarkerProcessorHandler {
  final val TemplateParameter = "template"
  final val TemplateFileParameter = "templateFile"
  final val VariablesParameter = "variables"
  final val HandlerType = "freemarker"
}

@Component
@Autowired
class FreemarkerProcessorHandler(expressionResolver: ExpressionResolver,
                                 mapperUtilsScala: ObjectMapperFactory) extends ProcessorHandler with ProcessorLogger {

  override def `type`(): String = FreemarkerProcessorHandler.HandlerType

  override def fileParameterName(): String = TemplateFileParameter

  /**
   * Throws when both or neither template parameter is present and returns normally otherwise; the
   * getOrElse result is discarded and exists only to reach the missing-template failure.
   */
  override def validate(processor: StitchProcessorDto): Unit = {
    val templateParam = processor.getProcessorParameters.asScala.toList.find(_.getName == TemplateParameter)
    val templateFileParam = processor.getProcessorParameters.asScala.toList.find(_.getName == TemplateFileParameter)

    if (templateFileParam.isDefined && templateParam.isDefined) {
      throw new InvalidProcessorException(s"${processor.describeAsString.capitalize} shouldn't have both 'template' and 'templateFile' parameters defined!")
    }
    templateParam.getOrElse(
      templateFileParam.getOrElse(
        failWhenTemplateNotPresent(processor.describeAsString)
      )
    )
  }

  /**
   * Its result type is Nothing, so it fits as the fallback inside getOrElse for any Option type.
   */
  private def failWhenTemplateNotPresent(processorDescription: String) =
    throw new InvalidProcessorException(s"${processorDescription.capitalize} has no 'template' or 'templateFile' parameter!")

  /**
   * If the inline template is present its value is used as is; otherwise the templateFile's stored
   * content is used, and an empty Optional throws.
   */
  private def getTemplate(parameters: List[StitchParameter], processorDescription: String) = {
    val templateParam = parameters.find(_.getName == TemplateParameter)
    val templateFileParam = parameters.find(_.getName == TemplateFileParameter)

    val parameter = templateParam.getOrElse(templateFileParam.getOrElse(failWhenTemplateNotPresent(processorDescription)))

    if (templateParam.isDefined) {
      parameter.getValue
    } else {
      parameter
        .getFileContent
        .orElseThrow(() => new InvalidProcessorException(s"${processorDescription.capitalize} has no fileContent for 'templateFile' parameter saved in database!"))
    }
  }

  override def handle(input: JsonNode, processor: StitchProcessor, deploymentContext: DeploymentContext, params: ju.Map[String, Object]): JsonNode = {
    Try {
      // A fresh Configuration is built on every call, so no template cache or settings carry over
      // between processors.
      val conf = new Configuration(Configuration.getVersion)
      val inputTemplate = getTemplate(processor.getParameters.asScala.toList, processor.describeAsString)

      // The processor description is the template name, so FreeMarker errors identify which
      // processor failed.
      val template = new Template(processor.describeAsString, new StringReader(inputTemplate), conf)

      val writer = new StringWriter()
      // The variables value must be a JSON object, and its values are resolved against the context
      // and a mutable copy of params. Without that parameter the model holds only ctx and params.
      // Both are added after resolution, so a variable named "ctx" or "params" is overwritten.
      val parameters = processor.getParameters.asScala.toList
        .find(_.getName == VariablesParameter)
        .map(p => mapperUtilsScala.mapper.readValue(new StringReader(p.getValue), classOf[ju.Map[String, Object]]))
        .map(unresolved => expressionResolver.resolveParameters(collection.mutable.Map[String, Object]() ++ unresolved.asScala, deploymentContext, collection.mutable.Map[String, Object]() ++ params.asScala))
        .getOrElse(collection.mutable.Map[String, Object]())
        .addOne("ctx" -> deploymentContext)
        .addOne("params" -> params)
      logger.trace(s"Resolved processor variables: $parameters")

      template.process(parameters.asJava, writer)

      mapperUtilsScala.mapper.readTree(writer.toString)
    } match {
      // A null tree from readTree falls back to the unchanged input node.
      case Success(value) => Option(value).getOrElse(input)
      // The original exception is rethrown after logging, so callers see its own type.
      case Failure(e) =>
        logError(e.getMessage, e)
        throw e
    }
  }
}
