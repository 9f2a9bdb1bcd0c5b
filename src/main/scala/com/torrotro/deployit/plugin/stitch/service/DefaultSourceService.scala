/*
 * Checks that a git repository is reachable by listing its branch names, starting from either a
 * request DTO or a stored GitSource. Both paths reduce to the private overload. The branch list is
 * discarded, and any failure is rethrown as a StitchException.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.dto.CheckConnectionDTO
import com.torrotro.deployit.core.rest.exception.StitchException
import com.torrotro.deployit.plugin.stitch.configuration.git.GitUserCredentials
import com.torrotro.deployit.plugin.stitch.model.ci.{GitSource, GitUrlValidator}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@Autowired
class DefaultSourceService(gitOpsService: GitOpsService) extends SourceService {
  override def checkConnection(checkConnectionDTO: CheckConnectionDTO): Unit = {
    val gitUrl = checkConnectionDTO.repositoryUrl
    // An invalid URL is rejected before any network call; only the value returned by validateUrl
    // is passed on.
    GitUrlValidator.validateUrl(gitUrl).orElse {
      throw StitchException(GitUrlValidator.urlInvalidMessage(gitUrl))
    }.foreach { url =>
      checkConnection(url, GitUserCredentials(checkConnectionDTO))
    }
  }

  override def checkConnection(source: GitSource): Unit =
    checkConnection(source.repositoryUrl, GitUserCredentials(source))

  private def checkConnection(url: String, credentials: GitUserCredentials): Unit =
    try {
      gitOpsService.getGitSourceBranchNames(credentials, url)
    } catch {
      // Every throwable is wrapped with a generic message, keeping the original as the cause.
      case e: Throwable =>
        throw StitchException("Exception during source connection check.", e)
    }
}
