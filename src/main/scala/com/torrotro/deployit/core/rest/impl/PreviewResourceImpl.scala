/*
 * REST handlers that preview a deployment, preview it stopped at one processor invocation, or
 * report whether it has a Stitch preview. Each handler runs the inherited no-argument permission
 * check and passes its arguments unchanged to PreviewService.
 */
package com.torrotro.deployit.core.rest.impl

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{InvocationDiffView, PreviewResult, StitchEvaluationView}
import com.torrotro.deployit.core.rest.{PreviewResource, StitchResource}
import com.torrotro.deployit.engine.api.dto.Deployment
import com.torrotro.deployit.plugin.stitch.service.PreviewService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

@Controller
@Autowired
class PreviewResourceImpl(previewService: PreviewService) extends StitchResource with PreviewResource {

  override def preview(deployment: Deployment): PreviewResult = {
    checkPermissions()
    previewService.preview(deployment)
  }

  /**
   * This overload differs by its extra path values; the deployed name, invocation number and
   * processor id are forwarded exactly as received.
   */
  override def preview(deployedName: String, invocationId: Int, processorId: UUID, deployment: Deployment): InvocationDiffView = {
    checkPermissions()
    previewService.previewWithBreakpoint(deployedName, invocationId, processorId, deployment)
  }

  override def hasStitchPreview(deployment: Deployment): StitchEvaluationView = {
    checkPermissions()
    previewService.hasStitchPreview(deployment)
  }
}
