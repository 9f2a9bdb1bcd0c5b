/*
 * Wraps JGit for one git source: cloning into temporary folders, listing remote branches, reading
 * a branch's commit, committing and pushing, squash-merging a branch into the main branch, and
 * deleting a branch both locally and on the remote. Each clone, listing and push runs while a
 * temporary OpenSSH config folder exists, and that folder is handed to the
 * GitAuthenticationStrategies helpers. A clone returns a (Git, folder, branch) tuple that its
 * caller must release through clean or cleanup; mergeBranch and deleteBranch release theirs in
 * finally blocks. Failures are rethrown as StitchRepositoryException, its merge variants, or
 * StitchException.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.io.{File, IOException}
import java.nio.file.{Files, Path}

import com.torrotro.deployit.core.rest.exception.StitchException
import com.torrotro.deployit.plugin.stitch.configuration.git.{GitAuthenticationStrategies, GitUserCredentials, OpenSSHConfigBootstrapper}
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.{StitchRepositoryException, StitchRepositoryMergeConflictsException, StitchRepositoryMergeException}
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.GitSourceInfo
import grizzled.slf4j.Logging
import org.eclipse.jgit.api.MergeCommand.FastForwardMode.FF
import org.eclipse.jgit.api._
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.Repository.shortenRefName
import org.eclipse.jgit.lib.{ObjectId, Repository}
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.transport.RefSpec
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

@Service @Autowired
class GitOpsServiceImpl extends GitOpsService with Logging {

  private def resolveMainBranch(source: GitSource): String = {
    // Falls back to DefaultBranch when masterBranchName normalizes to null or an empty string, so
    // a blank configured name still gives a branch to clone.
    Option(Repository.normalizeBranchName(source.masterBranchName)).filter(!_.isEmpty).getOrElse(DefaultBranch)
  }

  /**
   * Builds the remote-tracking short name, e.g. "feature" becomes "origin/feature", which
   * mergeBranch resolves inside a fresh clone.
   */
  private def resolveOriginBranchName(name: String): String = {
    "origin/".concat(name)
  }

  override def cloneGitRepository(credentials: GitUserCredentials, source: GitSource): (Git, File, String) = {
    cloneGitRepositoryBranch(credentials, source, resolveMainBranch(source))
  }

  /**
   * Creates a new temporary folder on each call and writes the SSH config before f runs the clone,
   * because the authentication helpers read that folder during the clone. The config is deleted
   * once f has returned.
   */
  private def cloneGitRepositoryTemplate(source: GitSource, branch: String, f: (Path, File) => Git): (Git, File, String) = {
    val localRepoFolder = Files.createTempDirectory("git_source").toAbsolutePath.toFile
    logger.debug(s"Cloning git source: ${source.repositoryUrl} into a local folder: $localRepoFolder")

    val configRoot = OpenSSHConfigBootstrapper.writeTempConfigWithDefaults()
    val git = f(configRoot, localRepoFolder)
    OpenSSHConfigBootstrapper.deleteTempConfig(configRoot)
    (git, localRepoFolder, branch)
  }

  override def cloneGitRepositoryBranch(credentials: GitUserCredentials, source: GitSource, branch: String): (Git, File, String) = {
    // Any failure inside the template, including creating the temporary folder, is logged and
    // rethrown as StitchRepositoryException naming the branch.
    Try(cloneGitRepositoryTemplate(source, branch,
      (configRoot, localRepoFolder) =>
        GitAuthenticationStrategies.cloneGitRepositoryWithAuthentication(credentials, source, configRoot.toFile)
          .setDirectory(localRepoFolder)
          .setBranch(branch).call())) match {
      case Success(value) => value
      case Failure(exception) =>
        logger.error(s"Error while cloning [$branch], error was: ${exception.getMessage}", exception)
        throw new StitchRepositoryException(exception, s"Error while cloning [$branch]")
    }
  }

  /**
   * Clones the main branch, then creates a local branch from its head and checks it out. The
   * returned tuple carries the new branch name instead of the main branch.
   */
  override def cloneGitRepositoryAndBranch(credentials: GitUserCredentials, source: GitSource, branch: String): (Git, File, String) = {
    val (git, file, _) = cloneGitRepository(credentials, source)
    git.checkout().setCreateBranch(true).setName(branch).call()
    (git, file, branch)
  }

  /**
   * The signature fixes the first element as Git and the third as File, so this single case
   * matches every tuple passed in.
   */
  override def cleanup(resources: Tuple3[Git, _, File]): Unit = resources match {
    case (git: Git, _, folder: File) =>
      clean(git, folder)
  }

  /**
   * Closes the repository and the Git wrapper before deleting, so open handles into the folder are
   * released first.
   */
  override def clean(git: Git, folder: File): Unit = {
    git.getRepository.close()
    git.close()
    deleteRecursively(folder)
  }

  /**
   * Depth-first: children are deleted before their parent, because File.delete removes a directory
   * only when it is empty.
   */
  private def deleteRecursively(file: File): Unit = {
    if (file.isDirectory)
      file.listFiles.foreach(deleteRecursively)
    try {
      if (file.exists)
        file.delete()
    } catch {
      case e: IOException => logger.error(s"Error occurred during the cleaning of cloned repository ${e.getMessage}")
    }
  }

  override def getGitSourceBranchNames(credentials: GitUserCredentials, source: GitSource): List[String] = {
    getGitSourceBranchNames(credentials, source.repositoryUrl)
  }

  override def getGitSourceBranchNames(credentials: GitUserCredentials, url: String): List[String] = {
    listGitSourceBranchNames(configRoot =>
      GitAuthenticationStrategies.listWithAuthentication(credentials, url, configRoot.toFile))
  }

  /**
   * Asks the remote for heads only, without tags. Names are shortened, e.g. "refs/heads/main"
   * becomes "main", and any name equal to "head" in any case is dropped. The temporary config is
   * deleted on success and on both failure paths; a TransportException is rethrown with its cause
   * instead of itself.
   */
  private def listGitSourceBranchNames(listBranches: Path => LsRemoteCommand): List[String] = {
    val configRoot = OpenSSHConfigBootstrapper.writeTempConfigWithDefaults()
    Try(listBranches(configRoot)
      .setTags(false)
      .setHeads(true)
      .call().asScala) match {
      case Success(branchRefs) =>
        OpenSSHConfigBootstrapper.deleteTempConfig(configRoot)
        branchRefs.map(ref => shortenRefName(ref.getName)).filterNot(_.toLowerCase.matches("head")).toList
      case Failure(e) => e match {
        case e: TransportException =>
          OpenSSHConfigBootstrapper.deleteTempConfig(configRoot)
          throw new StitchException("Exception during fetching branch list.", e.getCause)
        case e =>
          OpenSSHConfigBootstrapper.deleteTempConfig(configRoot)
          throw new StitchException("Exception during fetching branch list.", e)
      }
    }
  }

  /**
   * Opens the existing clone, resolves the branch string to a commit and returns the author name
   * and the full hex id. The walk and the Git handle are closed in finally, whether parsing
   * succeeds or throws.
   */
  override def getGitSourceInfo(branch: String, localRepoFolder: File): GitSourceInfo = {
    val git = Git.open(localRepoFolder)
    val localRepo = git.getRepository
    val walk = new RevWalk(localRepo)
    try {
    val commit = walk.parseCommit(localRepo.resolve(branch))

    val commitAuthor = commit.getAuthorIdent.getName
    val commitId = commit.getId.getName
    new GitSourceInfo(commitAuthor, commitId)
    } finally {
      walk.close()
      git.close()
    }
  }

  /**
   * Stages everything under the working tree with the pattern ".", then commits and pushes through
   * commit.
   */
  override def saveAndCommit(credentials: GitUserCredentials, source: GitSource, git: Git, commitMsg: String): Unit = {
    Try {
      git.add.addFilepattern(".").call
      commit(credentials, source, git, commitMsg)
    } match {
      case Success(_) =>
        logger.info(s"Commit message: $commitMsg")
      // A StitchRepositoryException from commit is rethrown unchanged so it is not wrapped twice.
      case Failure(exception: StitchRepositoryException) =>
        throw exception
      case Failure(e: Exception) =>
        logger.error("Error while adding and committing a file", e)
        throw new StitchRepositoryException(e, s"Error while adding and committing the file to git - ${e.getMessage}")
      // Reached only by a Failure holding a Throwable that is not an Exception.
      case x =>
        val message = s"Unsupported state $x while adding and committing a file"
        logger.warn(message)
        throw new IllegalStateException(message)
    }
  }

  /**
   * Uses the credentials' username and email as both author and committer, then pushes with no
   * explicit refspecs (Nil), unlike deleteBranch, which passes one.
   */
  private def commit(credentials: GitUserCredentials, source: GitSource, git: Git, commitMsg: String): Unit = {
    Try {
      git.commit.setMessage(commitMsg)
        .setAuthor(credentials.username, credentials.email)
        .setCommitter(credentials.username, credentials.email).call()
      val configRoot = OpenSSHConfigBootstrapper.writeTempConfigWithDefaults()
      GitAuthenticationStrategies.pushGitRepositoryWithAuthentication(git, credentials, source, configRoot.toFile, Nil)
      OpenSSHConfigBootstrapper.deleteTempConfig(configRoot)
    } match {
      case Success(_) =>
        logger.info(s"Commit message: $commitMsg")
      case Failure(exception) =>
        logger.error("Error while committing a file", exception)
        throw new StitchRepositoryException(exception, s"Error while committing the file to git - ${exception.getMessage}")
    }
  }

  /**
   * Compares against the shortened remote names, so the branch must be given without the
   * refs/heads/ prefix, e.g. "feature/x".
   */
  override def branchExists(credentials: GitUserCredentials, source: GitSource, branch: String): Boolean = {
    getGitSourceBranchNames(credentials, source).contains(branch)
  }

  /**
   * Clones the main branch, resolves origin/branchName and squash-merges it. On success, commit
   * records the merge and pushes it; a conflict or any other non-successful status ends in an
   * exception. The clone is cleaned in finally on every path.
   */
  override def mergeBranch(credentials: GitUserCredentials, source: GitSource, branchName: String): Unit = {
    val (git, folder, _) = cloneGitRepository(credentials, source)
    try {
    val branchObjectId = git.getRepository.resolve(resolveOriginBranchName(branchName))

    val message = s"Merge branch '$branchName' into ${resolveMainBranch(source)}"
    val mergeResult = doMerge(git, branchObjectId, message)
    if (mergeResult.getMergeStatus.isSuccessful) {
      // Logs the raw masterBranchName, which may differ from the resolved main branch used in the
      // merge message.
      logger.debug(s"Successfully merged [$branchName] to [${source.masterBranchName}]")
      commit(credentials, source, git, message)
    } else {
      mergeResult.getMergeStatus match {
        case MergeResult.MergeStatus.CONFLICTING => handleMergeConflicts(source, branchName, mergeResult)
        case _ =>
          val warnMessage = s"Failed merged [$branchName] to [${source.masterBranchName}]: until JGit supports merge resets, please run 'git reset --merge' to get back to a clean state"
          logger.warn(warnMessage)
          throw new StitchRepositoryMergeException(null, warnMessage)
      }
    }
    } finally clean(git, folder)
  }

  /**
   * FF allows a fast-forward, and squash applies the branch's changes without recording it as a
   * parent, which is why mergeBranch commits afterwards.
   */
  private def doMerge(git: Git, branchObjectId: ObjectId, message: String) = {
    Try {
      git.merge()
        .setFastForward(FF)
        .setCommit(true)
        .include(branchObjectId)
        .setSquash(true)
        .call()
    } match {
      case Success(result) => result
      case Failure(exception) =>
        logger.error(s"Error while: $message", exception)
        throw new StitchRepositoryMergeException(exception, s"Error while: $message: ${exception.getMessage}")
    }
  }

  /**
   * Always throws. The message lists, per conflicting path, each conflict's start lines per merged
   * commit, converted to 1-based numbers.
   */
  private def handleMergeConflicts(source: GitSource, branchName: String, mergeResult: MergeResult): Unit = {
    val conflicts = {
      val builder = new StringBuilder()
      mergeResult.getConflicts.asScala.foreach { case (path, conflicts) =>
        builder ++= s"Conflicts in file $path\n"
        conflicts.zipWithIndex.foreach { case (conflict, i) =>
          builder ++= s"Conflict #$i\n"
          conflict.zipWithIndex.foreach { case (chunk, j) =>
            // A negative chunk is skipped, as are the last index and any index without a matching
            // merged commit. E.g. conflict Array(4, 9, 2) with two merged commits prints "line #5"
            // for commit 0 and "line #10" for commit 1, and skips j = 2.
            if (chunk >= 0 && j < conflict.length - 1 && j <= mergeResult.getMergedCommits.length - 1) {
              builder ++= s"\tat line #${chunk + 1} for ${mergeResult.getMergedCommits()(j)}\n"
            }
          }
        }
      }
      builder.result()
    }
    val warnMessage = s"Failed merged [$branchName] to [${source.masterBranchName}]: please resolve your merge conflicts and re-run publishing:\n $conflicts"
    logger.warn(warnMessage)
    throw new StitchRepositoryMergeConflictsException(s"Merge conflicts occurred try resolving them manually and re-running publish:\n $conflicts")
  }

  /**
   * Writes the config before the Try so that both outcomes can delete it.
   */
  override def deleteBranch(credentials: GitUserCredentials, source: GitSource, branchName: String): Unit = {
    val configRoot = OpenSSHConfigBootstrapper.writeTempConfigWithDefaults()
    Try {
      val (git, folder, _) = cloneGitRepository(credentials, source)
      try {
      // Force-deletes the local branch in the fresh clone, whether or not its changes were merged.
      git.branchDelete.setBranchNames(branchName).setForce(true).call()
      // an empty source in the refspec deletes the remote branch
      val refSpec = new RefSpec(":refs/heads/" + branchName)
      // The push of this refspec removes the branch on the remote, and the clone is cleaned before
      // the result is matched.
      GitAuthenticationStrategies.pushGitRepositoryWithAuthentication(git, credentials, source, configRoot.toFile, List(refSpec))
      } finally clean(git, folder)
    } match {
      case Success(_) =>
        logger.info(s"Deleted branch [$branchName] from source: ${source.getId}")
        OpenSSHConfigBootstrapper.deleteTempConfig(configRoot)
      // The config is deleted before the failure is logged and rethrown as
      // StitchRepositoryException with the source id and the branch name.
      case Failure(exception) =>
        OpenSSHConfigBootstrapper.deleteTempConfig(configRoot)
        logger.error(s"Error while deleting branch [$branchName] from source: ${source.getId}.", exception)
        throw new StitchRepositoryException(exception, s"Error while deleting branch [$branchName] from source ${source.getId} - ${exception.getMessage}")
    }
  }
}
