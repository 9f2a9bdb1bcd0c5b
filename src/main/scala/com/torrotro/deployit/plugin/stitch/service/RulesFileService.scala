/*
 * Turns a rules-file request into a local clone of its Git source, and declares the checks a
 * rules-file service runs on such a file. The helper reads the source, picks a branch and clones
 * it. It returns the (Git, directory, String) triple that the two-argument check methods accept,
 * so one clone can serve several checks.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.dto.NewRulesFileDTO
import com.torrotro.deployit.core.rest.exception.NewRulesFileException
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.repository.RepositoryService
import org.eclipse.jgit.api.Git

import java.io.File
import scala.util.{Failure, Success, Try}

object RulesFileService {
  def prepareLocalRepository(newRulesFileDTO: NewRulesFileDTO)
                            (implicit repositoryService: RepositoryService, gitOpsService: GitOpsService): (Git, File, String) = {
    Try(repositoryService.read(newRulesFileDTO.sourceId).asInstanceOf[GitSource]) match {
      case Success(source) =>
        // If branchExists reports the requested branch as absent, the source's master branch is
        // cloned instead, so a not-yet-existing branch name still gets a tree to check against.
        val branch = if (gitOpsService.branchExists(source, newRulesFileDTO.branch)) newRulesFileDTO.branch
        else source.masterBranchName
        gitOpsService.cloneGitRepositoryBranch(source, branch)
      // A source that is not a GitSource fails the cast and becomes a user-facing error. Any other
      // read failure is rethrown unchanged.
      case Failure(_: ClassCastException) =>
        throw NewRulesFileException(s"Chosen repository is not a git repository [${newRulesFileDTO.sourceId}]")
      case Failure(exception) =>
        throw exception
    }
  }
}

trait RulesFileService {

  def validateFileNamingConvention(fileName: String): Unit

  def checkDuplicateFileName(newRulesFileDTO: NewRulesFileDTO): Unit

  def checkDuplicateFileName(newRulesFileDTO: NewRulesFileDTO, clonedRepo: (Git, File, String)): Unit

  def validateSourceWithRule(newRulesFileDTO: NewRulesFileDTO): Unit

  def validateSourceWithRule(newRulesFileDTO: NewRulesFileDTO, clonedRepo: (Git, File, String)): Unit

}
