/*
 * Delegate entry points that turn control tasks on stitch sources into step lists. Synchronizing
 * yields a single SyncStep, and checking a Git source's connection yields a single
 * CheckGitConnectionStep. getBranchName picks the branch the sync should target.
 */
package com.torrotro.deployit.plugin.stitch.steps.control

import java.util
import java.util.Collections

import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.udm.{Delegate, Parameters}
import com.torrotro.deployit.plugin.stitch.model.ci._
import com.torrotro.deployit.plugin.stitch.steps.{CheckGitConnectionStep, SyncStep}
import org.apache.commons.lang.StringUtils

object SourceControlTasks {
  final val SynchronizeSource = "synchronizeSource"
  final val CheckConnection = "checkConnection"
  final val PARAMETER_BRANCH_NAME = "branchName"

  @Delegate(name = SynchronizeSource)
  def synchronizeSource(baseSource: BaseSource, method: String, arguments: util.Map[String, String], params: Parameters): util.List[Step] = {
    Collections.singletonList(new SyncStep(baseSource, getBranchName(baseSource, params)))
  }

  @Delegate(name = CheckConnection)
  def checkConnection(gitSource: GitSource, method: String, arguments: util.Map[String, String]): util.List[Step] = {
    Collections.singletonList(new CheckGitConnectionStep(gitSource))
  }

  /**
   * Returns Some only for a GitSource whose params exist and hold a non-empty branchName different
   * from masterBranchName; otherwise None. For example, master "main" with param "feature" gives
   * Some("feature"), while param "main" or any folder source gives None.
   */
  def getBranchName(baseSource: BaseSource, params: Parameters) = {
    baseSource match {
      case gitSource: GitSource if params!=null && params.hasProperty(PARAMETER_BRANCH_NAME) && StringUtils.isNotEmpty(params.getProperty(PARAMETER_BRANCH_NAME)) && params.getProperty(PARAMETER_BRANCH_NAME) != gitSource.masterBranchName => Some(params.getProperty(PARAMETER_BRANCH_NAME))
      case _ => None
    }
  }
}
