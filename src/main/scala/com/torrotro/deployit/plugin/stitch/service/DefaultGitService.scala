/*
 * Handles rule files and branches in a Git source for the stitch plugin. Each public operation
 * runs inside withCredentials, which gets its user credentials and password handling from the
 * implicit constructor fields. save clones the target branch, writes one file, commits, and then
 * cleans up the clone. publish merges a branch and then starts a branch scan of the master branch.
 * validateBranch is the shared guard that publish and delete call before they act.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.io.{File, FileWriter, PrintWriter}
import java.nio.file.{Files, Path, Paths}

import com.torrotro.deployit.core.rest.exception.StitchException
import com.torrotro.deployit.core.rest.view.PublishView
import com.torrotro.deployit.plugin.stitch.configuration.git.GitUserCredentials
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.util.GitCredentialsUtils.withCredentials
import com.torrotro.deployit.plugin.stitch.service.engine.index.BranchSyncStarter.scanBranchesSource
import com.torrotro.deployit.security.Permissions.getAuthentication
import com.torrotro.deployit.security.service.UserCredentialsService
import com.torrotro.deployit.service.controltask.ControlTaskService
import com.torrotro.deployit.util.PasswordEncrypter
import grizzled.slf4j.Logging
import org.eclipse.jgit.api.Git
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.util.Using

@Service
@Autowired
class DefaultGitService(gitOpsService: GitOpsService, controlTaskService: ControlTaskService,
  implicit val userCredentialsService: UserCredentialsService,
  implicit val passwordEncrypter: PasswordEncrypter
) extends GitService with Logging {

  /**
   * Each call fetches the full branch-name list from the Git source. The warning in the log names
   * the Git source, but the exception shown to the caller names only the branch.
   */
  override def validateBranch(gitSource: GitSource, branchName: String): Unit = {
    if (!gitOpsService.getGitSourceBranchNames(gitSource).contains(branchName)) {
      warn(s"Validation of branch failed for [$branchName] - check Git Source [${gitSource.getName}] for existing branches.")
      throw StitchException(s"Branch name [$branchName] does not exist, check your git repository.")
    }
  }

  override def save(directory: String, file: String, content: String, branch: String, gitSource: GitSource): Unit = {
    withCredentials { implicit credentials: GitUserCredentials =>
      // Two different clone calls are used, depending on whether the branch already exists. Either
      // one returns a pair: _1 is the JGit handle that writing and committing use, and both
      // elements are passed to clean.
      val gitRepo = if (gitOpsService.branchExists(credentials, gitSource, branch)){
        gitOpsService.cloneGitRepositoryBranch(credentials, gitSource, branch)
      } else {
        gitOpsService.cloneGitRepositoryAndBranch(credentials, gitSource, branch)
      }
      try {
        // The commit message records whether the file was created or overwritten.
        val message = writeToFileAndReturnCommitMessage(directory, file, content, gitRepo._1)
        gitOpsService.saveAndCommit(credentials, gitSource, gitRepo._1, message)
      } finally {
        // Cleanup runs whether or not the write and commit succeed.
        gitOpsService.clean(gitRepo._1, gitRepo._2)
      }
      ()
    }
  }

  override def publish(gitSource: GitSource, branchName: String, username: String): PublishView = {
    withCredentials { implicit credentials: GitUserCredentials =>
      validateBranch(gitSource, branchName)
      gitOpsService.mergeBranch(credentials, gitSource, branchName)
    }
    // This line runs only if validation and merge return without throwing. The scan's result is
    // discarded and the caller always gets an empty PublishView.
    val _ = scanBranchesSource(controlTaskService, gitSource, gitSource.masterBranchName, getAuthentication)
    new PublishView
  }

  /**
   * The repository root is the parent of the JGit repository directory. For example, with root
   * /tmp/r, directory rules/a and file x.yaml, the target is /tmp/r/rules/a/x.yaml. A directory of
   * ../other normalizes to /tmp/other and is rejected. A null directory uses the root.
   */
  private def writeToFileAndReturnCommitMessage(directory: String, file: String, content: String, git: Git): String = {
    val repositoryRoot: Path = Paths.get(git.getRepository.getDirectory.getParent).toAbsolutePath.normalize()
    val dir: Path = Option(directory) match {
      case Some(directory) => Paths.get(s"${git.getRepository.getDirectory.getParent}/$directory").toAbsolutePath.normalize()
      case None => repositoryRoot
    }
    val myFile = new File(dir.toFile, file)
    // Both the directory and the file are checked, because a file name such as ../../x can leave
    // an accepted directory. Path.startsWith compares whole name elements, so /tmp/r2 is not
    // inside /tmp/r.
    if (!dir.startsWith(repositoryRoot) || !isInsideRepository(myFile.toPath, repositoryRoot)) {
      throw StitchException(s"File [$file] in directory [$directory] must be located inside the repository")
    }
    // Directories are created only after the containment check, so nothing is created outside the
    // repository.
    Files.createDirectories(dir)
    if (!myFile.exists()) {
      // createNewFile returns false if the file appeared since the exists check. Using turns write
      // errors into a Failure, and getOrElse replaces that with a StitchException that does not
      // carry the original cause.
      if (myFile.createNewFile()) {
        Using(new PrintWriter(myFile)) {
          printWriter => printWriter.write(content)
        } getOrElse { throw StitchException(s"Could not write to file $myFile") }
      } else {
        throw StitchException(s"Could not create file $myFile")
      }
      s"Add rule file $file"
    } else {
      // The existing file is truncated (append false), so content replaces it entirely.
      Using(new PrintWriter(new FileWriter(myFile, false))) {
        printWriter => printWriter.write(content)
      } getOrElse { throw StitchException(s"Could not write to file $myFile") }
      s"Update rule file $file"
    }
  }

  private def isInsideRepository(path: Path, repositoryRoot: Path): Boolean = {
    val normalized = path.toAbsolutePath.normalize()
    // The root itself is rejected, for example when file is "." and directory is null.
    normalized.startsWith(repositoryRoot) && normalized != repositoryRoot
  }

  /**
   * Delete is refused with a StitchException when the branch is not listed in the Git source.
   */
  override def delete(gitSource: GitSource, branchName: String): Unit =
    withCredentials { implicit credentials: GitUserCredentials =>
      validateBranch(gitSource, branchName)
      gitOpsService.deleteBranch(credentials, gitSource, branchName)
    }
}
