/*
 * Declares dry-run operations: checking a list of rule strings, previewing a whole dry-run
 * deployment, and diffing one invocation of a named deployed at a breakpoint.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.util.UUID

import com.torrotro.deployit.core.rest.view.{InvocationDiffView, PreviewResult}
import com.torrotro.deployit.engine.api.dto.DryRunDeploymentDto

trait DryRunService {

  def validateRules(stitchRules: java.util.List[String]): java.util.List[String]

  def previewDryRun(deployment: DryRunDeploymentDto): PreviewResult

  def previewDryRunWithBreakpoint(deployedName: String,
                                  invocationIndex: Int,
                                  breakpoint: UUID,
                                  dryRunDeployment: DryRunDeploymentDto): InvocationDiffView

}
