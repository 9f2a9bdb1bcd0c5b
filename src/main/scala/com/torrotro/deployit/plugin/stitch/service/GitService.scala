/*
 * Defines the Git operations the stitch plugin uses on a Git source: validating, saving to,
 * publishing and deleting branches. It also provides a shared lookup that turns a
 * configuration-item ID into a GitSource.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.view.PublishView
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.StitchServiceHolder.getRepositoryService
import com.torrotro.deployit.plugin.stitch.service.engine.index.crawler.RepositoryCrawler.StitchRepositoryException

trait GitService {

  /**
   * Any configuration item that is not a GitSource throws StitchRepositoryException, and so does a
   * null read result, because a type pattern never matches null.
   */
  def fetchGitSourceCi(id: String): GitSource = {
    getRepositoryService.read[ConfigurationItem](id) match {
      case gitSourceCi: GitSource => gitSourceCi
      case _ => throw StitchRepositoryException(s"Could not match GitSource for given ID $id")
    }
  }

  def validateBranch(gitSource: GitSource, branchName: String): Unit

  def save(directory: String, file: String, content: String, branch: String, gitSource: GitSource): Unit

  def publish(gitSource: GitSource, branchName: String, username: String): PublishView

  def delete(gitSource: GitSource, branchName: String): Unit
}
