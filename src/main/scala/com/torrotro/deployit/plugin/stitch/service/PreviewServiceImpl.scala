/*
 * Answers the preview endpoints by building a dry-run task specification and reading back its
 * steps. preview collects every DryRunInvocation into views grouped by deployed id.
 * previewWithBreakpoint picks one ProcessorDiff of a named deployed. hasStitchPreview only asks
 * whether any main-branch rule applies.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{InvocationDescriptorView, InvocationDiffView, PreviewResult, StitchEvaluationView}
import com.torrotro.deployit.engine.api.dto.Deployment
import com.torrotro.deployit.plugin.stitch.dao.jpa.configuration.TransactionalStitchService
import com.torrotro.deployit.plugin.stitch.service.engine.util.TextDiffFinder
import com.torrotro.deployit.plugin.stitch.service.util.PreviewUtils
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

/** The preview of a deployment under the rules of the main branches: what Stitch does to each file of its deployeds. */
@Service
@TransactionalStitchService
class PreviewServiceImpl @Autowired()(stitchTaskSpecificationService: StitchTaskSpecificationService) extends PreviewService {

  override def preview(deployment: Deployment): PreviewResult = {
    // Passes None as the change set, so the main-branch rules apply, together with a new
    // DryRunProcessors. Steps of any other implementation are dropped by the collect.
    val invocations = stitchTaskSpecificationService.previewDeploymentTaskDryRun(deployment, None, DryRunProcessors()).getSteps.asScala
      .map(_.getImplementation).collect { case step: DryRunInvocation =>
        step.deployed.getId -> new InvocationDescriptorView(step.name, step.source, step.result, TextDiffFinder.textDiff(step.source, step.result),
          PreviewUtils.getProcessorViews(step.processors).asJava, step.errorProcessors.asJava)
      }.toList
    // groupBy keeps the order within each group, so a deployed with two matching files gets a list
    // of two views in file-path order.
    new PreviewResult(PreviewUtils.logPreview(invocations.groupBy(_._1).view.mapValues(_.map(_._2).asJava).toMap))
  }

  override def previewWithBreakpoint(deployedName: String, invocationIndex: Int, breakpoint: UUID, deployment: Deployment): InvocationDiffView =
    // The index is applied again here, through lift, among this deployed's ProcessorDiffs. With
    // two diffs, index 1 picks the second and index 2 gives None.
    stitchTaskSpecificationService.previewDeploymentTaskDryRun(deployment, None, breakpoint, invocationIndex).getSteps.asScala
      .map(_.getImplementation).collect { case diff: ProcessorDiff if diff.deployed.getName == deployedName => diff }.lift(invocationIndex) match {
      // current is the processor's input and previous its output, so the diff shows what that
      // processor changed.
      case Some(diff) => new InvocationDiffView(diff.current, diff.previous, TextDiffFinder.textDiff(diff.current, diff.previous))
      // Reached when the deployed name matches no step, or when the index is out of range.
      case None => throw new StitchPreviewFailedException("Error occurred while generating processors difference preview - processor not found")
    }

  override def hasStitchPreview(deployment: Deployment): StitchEvaluationView =
    StitchEvaluationView(stitchTaskSpecificationService.hasStitchProcessors(deployment))
}
