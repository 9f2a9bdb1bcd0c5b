/*
 * Reconciles one Git source's stored branches with its remote ones. Filtered Git branch names are
 * compared with the branches in the database, and database branches missing from Git are cleaned.
 * Each Git branch then gets a sync scan under an admin token.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index.scheduler

import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder.getGitOpsService
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder.getSourceCleanService
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder.getSourceSyncStateService
import com.torrotro.deployit.plugin.stitch.service.engine.index.BranchSyncStarter
import com.torrotro.deployit.service.controltask.ControlTaskService
import com.torrotro.deployit.task.AdminAuthenticationToken
import grizzled.slf4j.Logging

import scala.util.Try

case class GitSourceBranchesSyncTask(source: GitSource, controlTaskService: ControlTaskService) extends Runnable with Logging {

  override def run(): Unit = {
    logger.info("Starting automatic periodic source branches sync process")
    val sourceId = source.get$internalId
    // matches needs the whole name to fit branchRegex: with feature/.* and master branch main, the
    // names main, feature/a and dev leave only feature/a.
    val branches = getGitOpsService.getGitSourceBranchNames(source).filter(_.matches(source.branchRegex)).filterNot(_.equals(source.masterBranchName))
    logger.info(s"For Source [${source.getId}] got [${branches.size}] branches from Git - $branches")

    val branchesFromDb = getSourceSyncStateService.listBranchesForSource(sourceId).filter(_ != null)
    logger.info(s"For Source [${source.getId}] got [${branchesFromDb.size}] branches from Db - $branchesFromDb")

    // The Git branch set acts as a predicate: database [feature/a, feature/old] against Git
    // [feature/a] leaves feature/old for deletion.
    val branchesToDelete = branchesFromDb.filterNot(branches.toSet)
    logger.info(s"For Source [${source.getId}], [${branchesToDelete.size}] branches will be deleted from Db - $branchesToDelete")

    branchesToDelete.foreach(branchName => {
      // Each cleanup is wrapped in Try, so a failing branch is logged while the other cleanups and
      // the scans below still run.
      Try {
        getSourceCleanService.cleanSource(source, Option(branchName))
        logger.error(s"Cleaned up branch [$branchName] for Source [${source.getId}] ")
      } recover {
        case t =>
          logger.error(s"For Source [${source.getId}] cleanup for failed for branch [$branchName]", t)
      }
    })

    // Scans start for every matching Git branch, including those already stored, not just new
    // ones.
    branches.foreach(b => {
      BranchSyncStarter.scanBranchesSource(controlTaskService, source, b, new AdminAuthenticationToken())
    })
  }

}
