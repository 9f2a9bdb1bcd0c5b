/*
 * Scans a Git source for stitch definitions by cloning it, optionally at a named branch, into a
 * local folder, checking that the branch ref exists and reading its commit info. It then crawls
 * the checkout for definitions. The branch-based scan hands the clone step, gitOpsService.cleanup
 * as the release step, and the crawl step to ResourceManagement.autoCloseAfterStream. It wraps the
 * resulting stream with the source info in a StitchScanResult.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.index

import java.io.File

import com.torrotro.deployit.plugin.stitch.model.ci._
import com.torrotro.deployit.plugin.stitch.service.GitOpsService
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryLoadException
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.adapter.FolderSourceEntryAdapter
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.{DefaultRepositoryCrawler, StitchDefinitionsWithContent}
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.{GitSourceInfo, StitchScanResult}
import com.torrotro.deployit.plugin.stitch.service.engine.index.scanner.Scannable
import com.torrotro.deployit.plugin.stitch.service.engine.util.ResourceManagement
import grizzled.slf4j.Logging
import org.eclipse.jgit.api.Git
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.immutable.{LazyList => StreamWithHead}

/**
 * With branchName left as None, the repository is cloned through gitOpsService.cloneGitRepository
 * instead of the branch-specific clone.
 */
case class GitSourceBranch(gitSource: GitSource, branchName: Option[String] = None) extends Scannable

trait GitSourceScannerService {

  def scan(source: GitSourceBranch)(implicit executionLogger: ExecutionLogger): StitchScanResult

  def scan(source: GitSource)(implicit executionLogger: ExecutionLogger): StitchScanResult
}

@Component
@Autowired
class DefaultGitSourceScannerService(repositoryCrawler: DefaultRepositoryCrawler,
                                     gitOpsService: GitOpsService) extends GitSourceScannerService with Logging {

  private def crawlGitRepository(resources: (Git, GitSourceInfo, File))
                                (implicit executionLogger: ExecutionLogger): StreamWithHead[StitchDefinitionsWithContent] = {

    // Only the local folder drives the crawl; the Git handle and source info in the tuple are
    // ignored here.
    val (_: Git, _, localRepoFolder: File) = resources
    debug(s"Indexing local git repository: $localRepoFolder")
    executionLogger.log(s"Started indexing local git source [$localRepoFolder]")

    val crawlResult = repositoryCrawler.crawl(FolderSourceEntryAdapter(localRepoFolder.toPath))
    executionLogger.log(s"Indexing finished successfully")
    LazyList.from(crawlResult)
  }

  private def cloneGitRepository(source: GitSourceBranch)
                                (implicit executionLogger: ExecutionLogger): (Git, GitSourceInfo, File) = {
    val (git, localRepoFolder, branch) = source.branchName match {
      case Some(definedBranch) => gitOpsService.cloneGitRepositoryBranch(source.gitSource, definedBranch)
      case _ => gitOpsService.cloneGitRepository(source.gitSource)
    }

    executionLogger.log(s"Cloning git source into a local folder [$localRepoFolder]...")

    // A null repository or a missing ref for the resolved branch aborts the scan. The clone is
    // cleaned up first, with null in the info slot because no GitSourceInfo has been built yet.
    if (git.getRepository == null || git.getRepository.findRef(branch) == null) {
      gitOpsService.cleanup((git, null, localRepoFolder))
      throw StitchRepositoryLoadException(s"Branch [$branch] not present for source ${source.gitSource.getId}")
    }

    // Commit id and author for the branch are read from the local clone and logged next.
    val stitchGitSourceInfo = gitOpsService.getGitSourceInfo(branch, localRepoFolder)

    executionLogger.log(s"Git commit [${stitchGitSourceInfo.commitId}] committed by [${stitchGitSourceInfo.commitAuthor}]")
    executionLogger.log(s"Fetching finished successfully")
    (git, stitchGitSourceInfo, localRepoFolder)
  }

  override def scan(source: GitSourceBranch)(implicit executionLogger: ExecutionLogger): StitchScanResult = {
    // Of the resource tuple only the source info is kept; the Git handle and folder are left to
    // the cleanup step.
    val ((_, stitchGitSourceInfo, _), stream) = ResourceManagement.autoCloseAfterStream(cloneGitRepository(source))(gitOpsService.cleanup)(crawlGitRepository)
    StitchScanResult(stream, Option(stitchGitSourceInfo))
  }

  /**
   * For example, scan(src) behaves as scan(GitSourceBranch(src, None)), cloning without naming a
   * branch.
   */
  override def scan(source: GitSource)(implicit executionLogger: ExecutionLogger): StitchScanResult = scan(GitSourceBranch(source))
}
