/*
 * REST handlers for dry runs: they validate rule YAML, preview a dry run, preview one with a
 * breakpoint at a processor invocation, and diff an invocation's input against its output. The
 * dry-run endpoints choose their permission check from the deployment. If it carries a change set,
 * EDIT_REPO is required on that change set's source; if not, the plain check applies.
 */
package com.torrotro.deployit.core.rest.impl

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{InvocationDiffView, InvocationOutput, PreviewResult}
import com.torrotro.deployit.core.rest.{DryRunResource, StitchResource}
import java.util
import com.torrotro.deployit.engine.api.dto.DryRunDeploymentDto
import com.torrotro.deployit.plugin.stitch.service.DryRunService
import com.torrotro.deployit.plugin.stitch.service.engine.util.TextDiffFinder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_REPO

@Controller
@Autowired
class DryRunResourceImpl(dryRunService: DryRunService) extends StitchResource with DryRunResource {

  override def validateRules(stitchRulesYaml: util.List[String]): util.List[String] = {
    checkPermissions()
    // The service result is copied into a java.util.ArrayList so the endpoint returns a Java list.
    new util.ArrayList(dryRunService.validateRules(stitchRulesYaml))
  }

  override def dryRun(deployment: DryRunDeploymentDto): PreviewResult = {
    checkDryRunPermissions(deployment);
    dryRunService.previewDryRun(deployment)
  }

  override def dryRun(deployedName: String, invocationIndex: Int, processorId: UUID, deployment: DryRunDeploymentDto): InvocationDiffView = {
    checkDryRunPermissions(deployment);
    // The breakpoint variant also runs the no-argument check after the deployment-based one.
    checkPermissions()
    dryRunService.previewDryRunWithBreakpoint(deployedName, invocationIndex, processorId, deployment)
  }

  /**
   * The diff endpoint has no permission check. It compares the two texts taken from the request
   * body.
   */
  override def diff(diff: InvocationOutput): String = TextDiffFinder.textDiff(diff.getInput, diff.getOutput)

  private def checkDryRunPermissions(deployment: DryRunDeploymentDto): Unit = deployment.changeSet match {
    case Some(cs) => checkPermissions(cs.sourceId, EDIT_REPO);
    case None => checkPermissions();
  }
}
