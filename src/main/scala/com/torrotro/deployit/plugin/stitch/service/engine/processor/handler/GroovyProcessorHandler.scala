/*
 * Runs a Groovy script configured on a processor to transform a JSON spec. handle takes the script
 * text from the processor's parameters and binds spec, params, a document wrapper, the deployment
 * context and the mapper into a shared script context. It evaluates the script and then calls the
 * script's stitch function. validate checks a processor definition up front: it needs exactly one
 * of the two script parameters, and a script file name must end in groovy.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler

import java.util

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.plugin.stitch.model.{StitchParameter, StitchProcessor}
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.StitchProcessorDto
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy._
import com.torrotro.deployit.plugin.stitch.service.engine.processor.logger.ProcessorLogger
import com.torrotro.deployit.plugin.stitch.service.engine.processor.{InvalidProcessorException, ObjectMapperFactory}
import javax.script.ScriptEngineManager
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

@Component
@Autowired
class GroovyProcessorHandler(mapperUtils: ObjectMapperFactory) extends ProcessorHandler with ProcessorLogger {
  import GroovyProcessorHandler._

  override def `type` = HandlerType
  override def fileParameterName = ScriptFileParameter

  override def handle(input: JsonNode, processor: StitchProcessor, deploymentContext: DeploymentContext, params: util.Map[String, AnyRef]): JsonNode = {
    // The engine and context are shared singletons in the companion object, so calls are
    // serialized on it. Without this, concurrent handlers could overwrite each other's bound
    // attributes before evaluation.
    val result = Try { GroovyProcessorHandler.synchronized {
      val script = getGroovyScript(processor.getParameters.asScala.toList, processor.describeAsString())

      Context.setAttribute("spec", input.toPrettyString)
      Context.setAttribute("params", params)
      Context.setAttribute("document", DefaultDocument(input, mapperUtils.mapper))
      Context.setAttribute("ctx", deploymentContext)
      Context.setAttribute("mapper", mapperUtils.mapper)

      // First evaluate the script itself, then invoke its stitch entry point
      Try(Groovy.eval(script, Context.context)) match {
        case Success(_) ⇒
          // This runs only after the script itself evaluated, so the stitch function it defines is
          // in scope. The argument names must match the attribute names bound above.
          Try(Groovy.eval("stitch(spec, params, document, ctx)", Context.context)) match {
          case Success(result) ⇒ result
          case Failure(ex) =>
            logError(s"Failed to apply groovy script [${ex.getMessage}]. Skipping the script.")
            throw ex
        }
        case Failure(ex) =>
          logError(s"Failed to apply groovy script [${ex.getMessage}]. Skipping the script.")
          throw ex
      }
    }}

    // Failures are logged again with their stack trace and rethrown to the caller.
    result match {
      case Failure(e) =>
        logError(e.getMessage, e)
        throw e
      // Only a Document return value replaces the input, re-read from its JSON; any other return
      // leaves the input unchanged.
      case Success(r) => r match {
        case doc: Document => mapperUtils.mapper.readTree(doc.asJson)
        case _ => input
      }
    }
  }

  private def getGroovyScript(parameters: List[StitchParameter], processorDescription: String): String = {
    val scriptParam = parameters.find(_.getName == ScriptParameter)
    val scriptFileParam = parameters.find(_.getName == ScriptFileParameter)
    // The inline script wins over the script file. The throwing fallback runs only when both are
    // absent, because getOrElse evaluates its argument lazily.
    val parameter = scriptParam.getOrElse(scriptFileParam.getOrElse(failWhenScriptNotPresent(processorDescription)))

    if (scriptParam.isDefined) {
      parameter.getValue
    } else {
      parameter.getFileContent.orElseThrow(() => new InvalidProcessorException(s"${processorDescription.capitalize} has no fileContent for '$ScriptFileParameter' parameter saved in database!"))
    }
  }

  override def validate(processor: StitchProcessorDto): Unit = {
    val scriptParam = processor.getProcessorParameters.asScala.toList.find(_.getName == ScriptParameter)
    val scriptFileParam = processor.getProcessorParameters.asScala.toList.find(_.getName == ScriptFileParameter)
    val processorDescription = processor.describeAsString.capitalize

    if (scriptFileParam.isDefined && scriptParam.isDefined) {
      throw new InvalidProcessorException(s"$processorDescription shouldn't have both '$ScriptParameter' and '$ScriptFileParameter' parameters defined.")
    }

    // The result is discarded; this line only throws when neither parameter exists.
    scriptParam.orElse(scriptFileParam).getOrElse(failWhenScriptNotPresent(processor.describeAsString))

    val ext = scriptFileParam.map { p =>
      val filename = p.getValue.asText
      // This takes the text after the last dot, so 'deploy.groovy' gives 'groovy'. A name without
      // a dot leaves an empty tail and so null, which matches no supported extension and is
      // rejected.
      filename.split('.').tail.lastOption.orNull
    }

    ext.map { e =>
      val supportedExtensions = List(HandlerType)

      supportedExtensions.find(_ == e).getOrElse {
        throw new InvalidProcessorException(s"$processorDescription parameter '$ScriptFileParameter' has unsupported file extension '$e'. Supported file extensions [${supportedExtensions.mkString(", ")}]")
      }
    }
  }

  private def failWhenScriptNotPresent(processorDescription: String) = {
    throw new InvalidProcessorException(s"${processorDescription.capitalize} has no '$ScriptParameter' or '$ScriptFileParameter' parameter!")
  }
}

object GroovyProcessorHandler {
  val HandlerType = "groovy"
  val ScriptParameter = "script"
  val ScriptFileParameter = "scriptFile"

  val Context = new ScriptContextWrapper
  /**
   * The engine is looked up once when the object initializes; if no Groovy engine is found, that
   * initialization fails with IllegalStateException.
   */
  val Groovy = Option(new ScriptEngineManager().getEngineByName("groovy")).getOrElse(throw new IllegalStateException("Could not find the groovy engine, is it on the classpath?"))
}
