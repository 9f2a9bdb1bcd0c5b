/*
 * Declares the contract of a stitch engine: an ArtifactTransformer that runs processor rules from
 * a source stream into a destination stream, plus read-only preview operations and their result
 * types. processRules takes an already-converted Scala pipeline context and needs an implicit
 * InputAdapter and OutputConsumer in scope, while the preview methods take the raw Java
 * transformation context. The companion's implicit helper converts that Java map's
 * deploymentContext entry into an immutable Scala Map.
 */
package com.torrotro.deployit.plugin.stitch.service.engine

import java.io.{InputStream, OutputStream}
import java.util
import java.util.UUID

import com.torrotro.deployit.plugin.api.services.ArtifactTransformer
import com.torrotro.deployit.plugin.api.services.ArtifactTransformer.EnhancedTransformationContext
import com.torrotro.deployit.plugin.stitch.model.Processor
import com.torrotro.deployit.plugin.stitch.service.{ChangeSet, DryRunProcessors}
import com.torrotro.deployit.plugin.stitch.service.engine.format.input.adapter.InputAdapter
import com.torrotro.deployit.plugin.stitch.service.engine.format.output.consumer.OutputConsumer

import scala.jdk.CollectionConverters._

object StitchEngine {
  implicit  class TransformationContextHelper(transformationContext: util.Map[String, Any]) {
    // Reads the "deploymentContext" entry, accepting it only when it is a java.util.Map.
    def getDeploymentContext: Map[String, Any] = {
      transformationContext.getProperty[util.Map[String, Any]]("deploymentContext", {
        // The @unchecked is needed because generic arguments are erased at runtime, so any
        // java.util.Map matches here whatever its key and value types.
        case deploymentContext: util.Map[String, Any] @unchecked => deploymentContext
      }).asScala.toMap
    }
  }
}

trait StitchEngine extends ArtifactTransformer {
  def processRules(source: InputStream, destination: OutputStream, pipelineContext: Map[String, Any], changeSet: Option[ChangeSet],
                   addOnProcessors: DryRunProcessors = DryRunProcessors())
                  (implicit inputAdapter: InputAdapter, outputConsumer: OutputConsumer): (List[Processor], Map[String, String])

  def previewTransform(source: InputStream, transformationContext: java.util.Map[String, Any], changeSet: Option[ChangeSet] = None,
                       addOnProcessors: DryRunProcessors = DryRunProcessors()): TransformPreview

  def previewProcessorDiff(source: InputStream, transformationContext: java.util.Map[String, Any], processorBreakpoint: UUID, changeSet: Option[ChangeSet] = None): ProcessorDiffPreview

  def previewRulesEvaluator(source: InputStream, transformationContext: java.util.Map[String, Any]): List[Processor]
}

/**
 * errorProcessors has the same Map[String, String] shape as the second element that processRules
 * returns.
 */
case class TransformPreview(result: InputStream, processors: List[Processor], errorProcessors: Map[String, String])

case class ProcessorDiffPreview(previous: InputStream, result: InputStream)
