/*
 * Declares previews of a deployment: the full result, the diff of one invocation at a breakpoint,
 * and a check on whether the deployment has a stitch preview.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{InvocationDiffView, PreviewResult, StitchEvaluationView}
import com.torrotro.deployit.engine.api.dto.Deployment

trait PreviewService {

  def preview(deployment: Deployment): PreviewResult

  def previewWithBreakpoint(deployedName: String, invocationIndex: Int, breakpoint: UUID, deployment: Deployment): InvocationDiffView

  def hasStitchPreview(deployment: Deployment): StitchEvaluationView
}
