/*
 * Applies stored and add-on rule processors to a structured document and writes the transformed
 * result in the same format it came in. Each entry point resolves a format from the transformation
 * context, which selects the input adapter that parses the source into a JsonNode and the output
 * consumer that serialises the result. `processRules` merges and orders the processors, runs them
 * through the pipeline executor and reports any per-processor errors. `transform` and
 * `previewTransform` share one generic wrapper that buffers the stream and maps each outcome to a
 * result, while `previewProcessorDiff` stops execution at a chosen processor. The companion object
 * holds the context keys.
 */
package com.torrotro.deployit.plugin.stitch.service.engine

import java.io.{ ByteArrayInputStream, ByteArrayOutputStream, InputStream, OutputStream }
import com.fasterxml.jackson.databind.JsonNode
import grizzled.slf4j.Logging
import com.torrotro.deployit.plugin.api.services.ArtifactTransformerException
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.service.{ ChangeSet, DryRunProcessors, RuleProcessorService }
import org.apache.commons.io.IOUtils
import java.util.UUID

import org.apache.commons.lang.exception.ExceptionUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.model.processor.RuleProcessor
import com.torrotro.deployit.plugin.stitch.service.engine.StitchEngine.TransformationContextHelper
import com.torrotro.deployit.plugin.stitch.service.engine.format.output.OutputConsumerRegistry
import com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer.OutputConsumer
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.InputAdapterRegistry
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.InputAdapter
import com.torrotro.deployit.plugin.stitch.service.util.{ InputStreamUtils, PipelineContextUtils }
import com.torrotro.deployit.plugin.stitch.service.engine.format.FormatResolver
import com.torrotro.deployit.plugin.stitch.service.engine.pipeline.PipelineExecutor
import com.torrotro.deployit.plugin.stitch.service.engine.processor.ObjectMapperFactory
import com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.{ DeploymentContextBuilder, InputContextBuilder }

import scala.jdk.CollectionConverters._
import scala.util.{ Failure, Success, Using }

/**
 * Spring bean whose six collaborators all come in through the constructor, registered under the
 * same name as `StitchEngineArtifactTransformerName` in the companion.
 */
@Service("stitchEngine")
@Autowired
@TransactionalStitchService
class DefaultStitchEngine(inputAdapterRegistry: InputAdapterRegistry,
                          outputConsumerRegistry: OutputConsumerRegistry,
                          formatResolver: FormatResolver,
                          ruleProcessorService: RuleProcessorService,
                          pipelineExecutor: PipelineExecutor,
                          mapperUtils: ObjectMapperFactory)
  extends StitchEngine with Logging {

  /**
   * Returns the processors that were selected together with the error map reported by the
   * pipeline; an empty selection yields an empty map. The implicit adapter and consumer must both
   * belong to the same format, because the input is parsed with one and written back with the
   * other.
   */
  override def processRules(source: InputStream, destination: OutputStream, pipelineContext: Map[String, Any], changeSet: Option[ChangeSet] = None, addOnProcessors: DryRunProcessors)(implicit inputAdapter: InputAdapter, outputConsumer: OutputConsumer): (List[Processor], Map[String, String]) = {
    logger.trace(s"Searching for stitch processor...")

    // Two copies are needed: one is parsed into JSON, and the other is kept unread so it can be
    // copied byte for byte when no processor applies.
    val (clonedSource, originalSource) = InputStreamUtils.cloneInputStream(source)

    // Both copies are closed when the block ends, and `.get` rethrows any exception raised inside
    // it to the caller.
    Using.Manager { use =>
      val managedSource = use(clonedSource)
      val managedOriginalSource = use(originalSource)
      val input = inputAdapter.convert(managedSource)
      val (deploymentContext, preProcessing, postProcessing) = PipelineContextUtils.extractVariablesFromPipelineContext(pipelineContext)
      val existingProcessors = ruleProcessorService.getOrderedProcessorsForContext(InputContextBuilder.build(input), pipelineContext, changeSet)
      val processors = getFinalProcessorList(pipelineContext, addOnProcessors.ruleProcessors, input, existingProcessors)
      logger.info(s"Total of ${processors.length} stitch processors will be applied to the input.")
      logger.debug(s"Stitch processors found: $processors. Executing on input:\n${input.toPrettyString}.")
      // With nothing to run, a pre- or post-processing call writes an empty JSON array instead of
      // echoing the document, so those phases never pass the raw input through.
      if (processors.isEmpty) { //shortcut
        if (preProcessing || postProcessing) {
          logger.debug("Pre/post processing processors execution wasn't triggered, returning empty array as result.")
          outputConsumer.write(mapperUtils.mapper.createArrayNode(), destination)
        } else {
          logger.debug("Processors execution wasn't triggered, leaving input unchanged")
          IOUtils.copy(managedOriginalSource, destination)
        }
        (processors, Map.empty[String, String])
      } else {
        // In pre- or post-processing mode the pipeline starts from an empty array rather than from
        // the parsed document.
        val processedInput = getInputSourceBasedOnPreProcessing(pipelineContext, input)
        val executionResult = pipelineExecutor.execute(processedInput, processors, deploymentContext, additionalMacroProcessor = addOnProcessors.macroProcessors)
        logger.debug(s"Processors executed, finished with result:\n${executionResult.result.toPrettyString}")
        val errorSize = executionResult.processorErrors.size
        // Failed processors are subtracted from the applied count, so 5 processors with 2 errors
        // logs 3 applied and 2 erred.
        logger.info(s"Total of ${processors.length - errorSize} stitch processors applied. Total of $errorSize erred stitch processors.")
        outputConsumer.write(executionResult.result, destination)
        (processors, executionResult.processorErrors)
      }
    }.get
  }

  /**
   * Reads the flags again from the pipeline context instead of taking them as arguments, so
   * callers only need to pass the context and the parsed input.
   */
  private def getInputSourceBasedOnPreProcessing(pipelineContext: Map[String, Any], input: JsonNode): JsonNode = {
    val (_, preProcessing, postProcessing) = PipelineContextUtils.extractVariablesFromPipelineContext(pipelineContext)
    if (preProcessing || postProcessing) mapperUtils.mapper.createArrayNode() else input
  }

  /**
   * With no add-on processors, the service's ordering is returned untouched. Otherwise the add-ons
   * that pass the service's filter are joined to the existing list and the whole list is
   * re-sorted.
   */
  private def getFinalProcessorList(pipelineContext: Map[String, Any], addOnProcessors: List[RuleProcessor], input: JsonNode,
                                    existingProcessors: List[RuleProcessor]) = {
    addOnProcessors match {
      case processorList: List[RuleProcessor] if processorList.nonEmpty =>
        val filterProcessor = ruleProcessorService.getFilteredAddOnProcessors(InputContextBuilder.build(input), pipelineContext, processorList)
        val finalProcessorList = filterProcessor ::: existingProcessors
        // Sort key is phase, then weight, then rule name, then order, with the service defaults
        // filling a missing phase or weight. For example, an add-on with no phase sorts as if it
        // had `DefaultPhase`.
        finalProcessorList.sortBy(p => (p.phase.getOrElse(RuleProcessorService.DefaultPhase), p.weight.getOrElse(RuleProcessorService.DefaultWeight), p.rule.name, p.order))
      case _ =>
        existingProcessors
    }
  }

  /**
   * Runs every processor up to and including the breakpoint processor, then writes two snapshots.
   * Add-on processors are not included, because an empty list is passed to
   * `getFinalProcessorList`.
   */
  private def processRulesWithBreakpoint(source: InputStream, previousTransformation: OutputStream, currentTransformation: OutputStream, pipelineContext: Map[String, Any], processorBreakpoint: UUID, changeSet: Option[ChangeSet])(implicit inputAdapter: InputAdapter, outputConsumer: OutputConsumer): Unit = {
    val input = inputAdapter.convert(source)
    val (deploymentContext, preProcessing, _) = PipelineContextUtils.extractVariablesFromPipelineContext(pipelineContext)
    val existingProcessors = ruleProcessorService.getOrderedProcessorsForContext(InputContextBuilder.build(input), pipelineContext, changeSet)
    val processors = getFinalProcessorList(pipelineContext, List.empty, input, existingProcessors)

    // `indexWhere` gives -1 when the id is absent, so the `+ 1` turns that into 0. A breakpoint at
    // index 2 gives 3, and the first three processors run, including the breakpoint itself.
    val breakpointIndex = processors.indexWhere(p => p.id == processorBreakpoint) + 1
    // An absent breakpoint runs no processors, except in pre-processing mode, where it runs all of
    // them.
    val preBreakpointProcessors = if (preProcessing && breakpointIndex == 0) processors else processors take breakpointIndex

    logger.info(s"Total of ${preBreakpointProcessors.length} out of ${processors.length} stitch processors will be applied to the input to generate preview with processor breakpoint.")

    // The verbose result carries both an input and a result; the input goes to
    // `previousTransformation` and the result to `currentTransformation`.
    val executionResult = pipelineExecutor.verboseExecute(getInputSourceBasedOnPreProcessing(pipelineContext, input), preBreakpointProcessors, deploymentContext)
    outputConsumer.write(executionResult.input, previousTransformation)
    outputConsumer.write(executionResult.result, currentTransformation)
  }
  /**
   * Generic driver shared by `transform` and `previewTransform`. The three callbacks build `T`
   * from the transformed bytes, from the original bytes when an `ArtifactTransformerException` is
   * raised, or with no input when the stream reports nothing available.
   */
  private def transform[T](source: InputStream, transformationContext: java.util.Map[String, Any],
                           returnHandler: (Array[Byte], List[Processor], Map[String, String]) => T,
                           returnOriginal: (Array[Byte]) => T,
                           defaultResultHandler: () => T,
                           changeSet: Option[ChangeSet] = None, addOnProcessors: DryRunProcessors = DryRunProcessors()) = {
    // Only a stream whose `available()` reports bytes is transformed. Otherwise
    // `defaultResultHandler` decides the result, and the source is neither read nor closed.
    if (source.available() > 0) {
      // First phase: reads and closes the caller's stream, keeping a fresh stream for processing
      // and a string copy for the fallback.
      val (duplicateIS, originalDocument) = Using.Manager { use =>
        val origin = use(source)
        InputStreamUtils.cloneInputStreamToString(origin)
      } match {
        case Success(result) => result
        case Failure(e) =>
          warn(s"Exception occurred while reading the input stream with error message:\n ${e.getMessage}", e)
          // The root cause is thrown when there is one, and the wrapper exception itself
          // otherwise.
          throw Option(ExceptionUtils.getRootCause(e)).getOrElse(e)
      }

      // Second phase: the output is buffered in memory so the handler receives a complete byte
      // array.
      Using.Manager { use =>
        val output = new ByteArrayOutputStream()
        val source = use(duplicateIS)
        val format = formatResolver.resolve(transformationContext.asScala.toMap)
        implicit val inputAdapter: InputAdapter = inputAdapterRegistry.adapterFor(format)
        implicit val outputConsumer: OutputConsumer = outputConsumerRegistry.consumerFor(format)
        val (processors, exceptions) = processRules(source, output, PipelineContextUtils.getPipelineContext(transformationContext), changeSet, addOnProcessors)
        returnHandler(output.toByteArray, processors, exceptions)
      } match {
        case Success(result) => result
        // An invalid transformation context is not fatal; the caller gets the original document
        // back through `returnOriginal`.
        case Failure(e: ArtifactTransformerException) =>
          warn(s"Transformation context was not valid: ${e.message} - returning original input stream")
          returnOriginal(originalDocument.getBytes)
        // Any other failure is logged and rethrown as its root cause, so no partial output is
        // returned.
        case Failure(e) =>
          warn(s"Exception occurred during the stitch transformation with error message:\n ${e.getMessage} - returning non-transformed object", e)
          throw Option(ExceptionUtils.getRootCause(e)).getOrElse(e)
      }
    } else {
      warn("InputStream is empty, transformation not applied - returning original input stream")
      defaultResultHandler()
    }
  }

  override def transform(source: InputStream, transformationContext: java.util.Map[String, Any]): InputStream = {
    // When there is no input, the caller's own stream is handed back unchanged.
    transform[InputStream](source, transformationContext, (output: Array[Byte], _, _) => new ByteArrayInputStream(output), (originalDocument: Array[Byte]) => new ByteArrayInputStream(originalDocument), () => source)
  }

  /**
   * Same flow as `transform`, but the processors and their errors are also exposed. Every fallback
   * path reports empty lists.
   */
  override def previewTransform(source: InputStream, transformationContext: java.util.Map[String, Any], changeSet: Option[ChangeSet], addOnProcessors: DryRunProcessors): TransformPreview = {
    transform[TransformPreview](source, transformationContext,
      (output: Array[Byte], processors: List[Processor], errorProcessors: Map[String, String]) => TransformPreview(new ByteArrayInputStream(output), processors, errorProcessors),
      (originalDocument: Array[Byte]) => TransformPreview(new ByteArrayInputStream(originalDocument), List.empty, Map()),
      () => TransformPreview(source, List.empty, Map()),
      changeSet,
      addOnProcessors)
  }

  override def previewProcessorDiff(source: InputStream, transformationContext: java.util.Map[String, Any], processorBreakpoint: UUID, changeSet: Option[ChangeSet]): ProcessorDiffPreview = {
    // Both buffers are registered with the manager only for closing, and their bytes are copied
    // into new input streams before the block exits.
    Using.Manager { use =>
      val previousOutput = use(new ByteArrayOutputStream())
      val currentOutput = use(new ByteArrayOutputStream())
      val format = formatResolver.resolve(transformationContext.asScala.toMap)
      implicit val inputAdapter: InputAdapter = inputAdapterRegistry.adapterFor(format)
      implicit val outputConsumer: OutputConsumer = outputConsumerRegistry.consumerFor(format)
      processRulesWithBreakpoint(source, previousOutput, currentOutput, PipelineContextUtils.getPipelineContext(transformationContext), processorBreakpoint, changeSet)
      ProcessorDiffPreview(new ByteArrayInputStream(previousOutput.toByteArray), new ByteArrayInputStream(currentOutput.toByteArray))
    } match {
      case Success(result) => result
      case Failure(e) =>
        warn(s"Exception occurred during preview processing with error message ${e.getMessage} - returning non-transformed object")
        throw Option(ExceptionUtils.getRootCause(e)).getOrElse(e)
    }
  }

  /**
   * Evaluates which processors would apply to the source without running them. No change set is
   * passed here.
   */
  override def previewRulesEvaluator(source: InputStream, transformationContext: java.util.Map[String, Any]): List[Processor] = {
    val format = formatResolver.resolve(transformationContext.asScala.toMap)
    implicit val inputAdapter: InputAdapter = inputAdapterRegistry.adapterFor(format)
    ruleProcessorService.getOrderedProcessorsForContext(InputContextBuilder.build(inputAdapter, source), PipelineContextUtils.getPipelineContext(transformationContext))
  }

  /**
   * Delegates to the rule service with the parsed input and a deployment context built from the
   * transformation context; this method returns nothing itself.
   */
  override def validate(source: InputStream, transformationContext: java.util.Map[String, Any]): Unit = {
    val format = formatResolver.resolve(transformationContext.asScala.toMap)
    implicit val inputAdapter: InputAdapter = inputAdapterRegistry.adapterFor(format)
    val spec = TransformationContextHelper(transformationContext).getDeploymentContext
    ruleProcessorService.validateRule(InputContextBuilder.build(inputAdapter, source), DeploymentContextBuilder.buildDeploymentContext(spec))
  }
}

/**
 * Shared key names read from transformation and pipeline contexts.
 */
object DefaultStitchEngine {

  /**
   * Matches the Spring bean name given on `DefaultStitchEngine`.
   */
  val StitchEngineArtifactTransformerName = "stitchEngine"

  val PreProcessingTransformationFlagKey = "preProcessingTransformation"

  val PostProcessingTransformationFlagKey = "postProcessingTransformation"

  val InvocationNameKey = "invocationName"

  // pipeline context variables
  val DeploymentContextVar = "deploymentContext"
  val PreProcessingVar = "preProcessing"
  val PostProcessingVar = "postProcessing"
}
