/*
 * Runs an ordered list of processors over a JSON document, passing each processor's merged output
 * on to the next one. verboseExecute seeds the recursion with the input, and execute trims the
 * result to the final JSON plus an error map. Each step takes a handler from the registry by
 * processor type. It then combines the step's input with the handler output according to the
 * processor's merge type. The first failure stops the pipeline and records its message under that
 * processor's id.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.pipeline

import com.fasterxml.jackson.databind.JsonNode
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.model.processor.MacroProcessor
import com.torrotro.deployit.plugin.stitch.service.engine.context.DeploymentContext
import com.torrotro.deployit.plugin.stitch.service.engine.pipeline.DefaultPipelineExecutor.{MergeTypeNone, MergeTypeOverlay, MergeTypeJsonPath}
import com.torrotro.deployit.plugin.stitch.service.engine.processor.ObjectMapperFactory
import com.torrotro.deployit.plugin.stitch.service.engine.processor.ProcessorHandlerRegistry
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.MacroProcessorHandler
import com.torrotro.deployit.plugin.stitch.service.engine.processor.logger.ProcessorLogger
import com.torrotro.deployit.plugin.stitch.service.util.JsonNodeUtils
import com.torrotro.deployit.plugin.stitch.service.engine.Parameters
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

@Service
@TransactionalStitchService
class DefaultPipelineExecutor(@Autowired @Lazy processorHandlerRegistry: ProcessorHandlerRegistry,
                              mapperUtilsScala: ObjectMapperFactory) extends PipelineExecutor with ProcessorLogger {

  /**
   * Recurses once per processor. On success it carries the existing errors forward and recurses on
   * the tail. If the handler or the merge throws, it returns the step's input in both positions
   * and adds the exception message under the processor id, and no later processor runs. An empty
   * list returns the accumulator unchanged.
   */
  @scala.annotation.tailrec
  private def handleAndMerge(inputOutputNodes: VerboseExecutionOutput, processors: List[Processor],
                             deploymentContext: DeploymentContext, params: Parameters, addOnProcessors: Map[String, List[MacroProcessor]]): VerboseExecutionOutput = processors.headOption match {
    case Some(processor) =>
      val input = inputOutputNodes.result
      val handler = processorHandlerRegistry.handlerFor(processor.`type`)
      logger.trace(s"Executing processor [$processor] with parameters [$params] and input:\n${input.toPrettyString}.")
      Try(handler match {
        // Add-on macro processors go through the five-argument handle only when the map has
        // entries. With an empty map, even a macro handler gets the plain four-argument call.
        case macroProcessorHandler: MacroProcessorHandler if addOnProcessors.nonEmpty => macroProcessorHandler.handle(input, processor, deploymentContext, params.asJava, addOnProcessors)
        case processorHandler => processorHandler.handle(input, processor, deploymentContext, params.asJava)
      }) match {
        // The merge is wrapped in its own Try, so an exception thrown while merging is recorded
        // exactly like a handler error.
        case Success(handlerOutput) => Try(execute(input, processor, handlerOutput)) match {
          case Success((result1, result2)) => handleAndMerge(VerboseExecutionOutput(result1, result2, inputOutputNodes.processorErrors), processors.tail, deploymentContext, params, addOnProcessors)
          case Failure(e) => VerboseExecutionOutput(input, input, inputOutputNodes.processorErrors + (processor.id.toString -> e.getMessage))
        }
        case Failure(e) => VerboseExecutionOutput(input, input, inputOutputNodes.processorErrors + (processor.id.toString -> e.getMessage))
      }
    case None => inputOutputNodes
  }

  /**
   * Merge input and processor output based on the merge strategy.
   */
  private def execute(input: JsonNode, processor: Processor, handlerOutput: JsonNode): (JsonNode, JsonNode) = {
    // A processor with no merge type falls back to overlay. The uppercase imported constants match
    // as stable identifiers, so this is exact, case-sensitive string equality.
    val mergedResults = processor.mergeType.getOrElse(DefaultPipelineExecutor.DefaultMergeType) match {
      case MergeTypeNone => handlerOutput
      case MergeTypeOverlay => JsonNodeUtils.merge(input, handlerOutput)
      // When mergePath is absent, the JSON-path merge is given "$." as its path.
      case MergeTypeJsonPath => JsonNodeUtils.jsonPathMerge(input, handlerOutput, processor.mergePath.getOrElse("$."), mapperUtilsScala.mapper)
      // Any other value, for example "Overlay" or "replace", is logged at debug level and then
      // merged as overlay.
      case unknownStrategyType =>
        logger debug s"Merge strategy: [$unknownStrategyType] is not supported and default merge strategy will be used instead [${DefaultPipelineExecutor.DefaultMergeType}]."
        JsonNodeUtils.merge(input, handlerOutput)
    }

    logger.trace(s"Processor [$processor] execution finished with result:\n${mergedResults.toPrettyString}")
    (input, mergedResults)
  }

  /**
   * Starts with the input in both positions and the two-argument constructor's default errors.
   */
  override def verboseExecute(input: JsonNode, processors: List[Processor], deploymentContext: DeploymentContext, params: Parameters,  addOnProcessors: Map[String, List[MacroProcessor]]): VerboseExecutionOutput = {
    handleAndMerge(VerboseExecutionOutput(input, input), processors, deploymentContext, params, addOnProcessors)
  }

  /**
   * Keeps only the result and the per-processor error messages from the verbose run.
   */
  override def execute(input: JsonNode, processors: List[Processor], deploymentContext: DeploymentContext, params: Parameters,  addOnProcessors: Map[String, List[MacroProcessor]]): ExecutionOutput = {
    val executionResult = verboseExecute(input, processors, deploymentContext, params, addOnProcessors)
    ExecutionOutput(executionResult.result, executionResult.processorErrors)
  }
}

object DefaultPipelineExecutor {
  final val MergeTypeNone = "none"
  final val MergeTypeOverlay = "overlay"
  final val MergeTypeJsonPath = "jsonpath"
  final val DefaultMergeType: String = MergeTypeOverlay
}
