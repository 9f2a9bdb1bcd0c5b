/*
 * Declares the Git work behind sources: cloning a repository or branch, reading commit info and
 * branch names, committing, merging, deleting and checking branches, and removing local copies.
 * Each overload that takes only a GitSource builds GitUserCredentials from that source and calls
 * the abstract overload that takes credentials, so implementations write only the credential
 * forms. The clone methods return a Git handle, a local folder and a string together. Callers then
 * release that handle and folder through clean or cleanup.
 */
package com.torrotro.deployit.plugin.stitch.service

import java.io.File

import com.torrotro.deployit.plugin.stitch.configuration.git.GitUserCredentials
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.engine.index.dto.GitSourceInfo
import org.eclipse.jgit.api.Git

trait GitOpsService {

  /**
   * As a val in a trait, every implementation inherits this name unless it overrides it.
   */
  val DefaultBranch = "master"

  def cloneGitRepository(source: GitSource): (Git, File, String) =
    cloneGitRepository(GitUserCredentials(source), source)

  def cloneGitRepository(credentials: GitUserCredentials, source: GitSource): (Git, File, String)

  def cloneGitRepositoryBranch(source: GitSource, branchName: String): (Git, File, String) = cloneGitRepositoryBranch(
    GitUserCredentials(source), source, branchName)

  def cloneGitRepositoryBranch(credentials: GitUserCredentials, source: GitSource, branchName: String): (Git, File, String)

  def cloneGitRepositoryAndBranch(source: GitSource, branch: String): (Git, File, String) = cloneGitRepositoryAndBranch(
    GitUserCredentials(source), source, branch)

  def cloneGitRepositoryAndBranch(credentials: GitUserCredentials, source: GitSource, branch: String): (Git, File, String)

  def getGitSourceInfo(branch: String, localRepoFolder: File): GitSourceInfo

  def getGitSourceBranchNames(source: GitSource): List[String] = getGitSourceBranchNames(GitUserCredentials(source), source)

  def getGitSourceBranchNames(credentials: GitUserCredentials, source: GitSource): List[String]

  /**
   * Takes a bare URL instead of a GitSource, so there is no source to build credentials from and
   * no overload without credentials.
   */
  def getGitSourceBranchNames(credentials: GitUserCredentials, url: String): List[String]

  /**
   * The tuple order here is Git, any value, File, unlike the Git, File, String returned by the
   * clone methods, so a clone result must be rearranged before it is passed in.
   */
  def cleanup(resources: (Git, _, File)): Unit

  def saveAndCommit(credentials: GitUserCredentials, gitSource: GitSource, git: Git, commitMsg: String): Unit

  def mergeBranch(credentials: GitUserCredentials, source: GitSource, branchName: String): Unit

  def deleteBranch(source: GitSource, branchName: String): Unit = deleteBranch(GitUserCredentials(source), source, branchName)

  def deleteBranch(credentials: GitUserCredentials, source: GitSource, branchName: String): Unit

  def clean(git: Git, folder: File): Unit

  def branchExists(source: GitSource, branch: String): Boolean = branchExists(GitUserCredentials(source), source, branch)

  def branchExists(credentials: GitUserCredentials, source: GitSource, branch: String): Boolean
}
