/*
 * Fetches a git source by its id and checks branch names against that source's branchRegex.
 * listBranches gets the remote branch names with either the user's or the source's credentials and
 * then narrows them down. validateBranch only applies the regex and does not contact the remote.
 */
package com.torrotro.deployit.plugin.stitch.service

import com.torrotro.deployit.core.rest.exception.NewRulesFileException
import com.torrotro.deployit.plugin.stitch.service.util.GitCredentialsUtils
import com.torrotro.deployit.security.service.UserCredentialsService
import com.torrotro.deployit.util.PasswordEncrypter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ChangeSetServiceImpl(@Autowired gitOpsService: GitOpsService,
                           @Autowired gitService: GitService,
                           @Autowired implicit val userCredentialsService: UserCredentialsService,
                           @Autowired implicit val passwordEncrypter: PasswordEncrypter) extends ChangeSetService {

  override def listBranches(sourceId: String, namePattern: Option[String]): List[String] = {
    val source = gitService.fetchGitSourceCi(sourceId)
    val credentials = GitCredentialsUtils.getUserOrSourceCredentials(source)
    // matches needs the whole name to fit the regex. The master branch is then dropped, and a
    // case-insensitive substring test is applied. A None pattern becomes "", which every name
    // contains, so nothing more is removed; a pattern "Fix" keeps "bugfix/1".
    gitOpsService.getGitSourceBranchNames(credentials, source).filter(_.matches(source.branchRegex))
      .filterNot(_.equals(source.masterBranchName))
      .filter(branch => branch.toLowerCase.contains(namePattern.getOrElse("").toLowerCase))
  }

  override def validateBranch(sourceId: String, branch: String): Unit = {
    val source = gitService.fetchGitSourceCi(sourceId)
    // A full-string match is required, so for regex "release/.*" the branch "hotfix/1" throws.
    if (!branch.matches(source.branchRegex)) {
      throw new NewRulesFileException("Branch '" + branch + "' does't match source branch regex '" + source.branchRegex)
    }
  }
}
