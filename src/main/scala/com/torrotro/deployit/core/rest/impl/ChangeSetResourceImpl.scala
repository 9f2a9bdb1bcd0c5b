/*
 * REST handlers for the branches of a Git source: list them, publish one under the caller's name,
 * or delete one along with its cleanup in the source index. Each handler runs a permission check
 * inherited from StitchResource before it touches a service. The write operations require
 * EDIT_REPO on the given source, while listing uses the no-argument check.
 */
package com.torrotro.deployit.core.rest.impl

import com.torrotro.deployit.core.rest.{ChangeSetResource, StitchResource}
import com.torrotro.deployit.core.rest.view.PublishView
import com.torrotro.deployit.plugin.stitch.service.ChangeSetService
import com.torrotro.deployit.plugin.stitch.service.GitService
import com.torrotro.deployit.plugin.stitch.service.engine.index.SourceCleanService
import com.torrotro.deployit.security.Permissions.getAuthenticatedUserName
import com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_REPO
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

@Controller
@Autowired
class ChangeSetResourceImpl
(
  changeSetService: ChangeSetService,
  gitService: GitService,
  sourceCleanService: SourceCleanService
) extends StitchResource with ChangeSetResource {

  override def listBranches(sourceId: String, namePattern: String): List[String] = {
    checkPermissions()
    // Option(namePattern) turns a missing query value (null) into None, so the service never
    // receives a null pattern.
    changeSetService.listBranches(sourceId, Option(namePattern))
  }

  override def publish(sourceId: String, branchName: String): PublishView = {
    checkPermissions(sourceId, EDIT_REPO)
    gitService.publish(gitService.fetchGitSourceCi(sourceId), branchName, getAuthenticatedUserName())
  }

  override def deleteChangeSet(sourceId: String, branchName: String): Unit = {
    checkPermissions(sourceId, EDIT_REPO)
    // Git deletion comes first and index cleanup second, and the source CI is fetched again for
    // the cleanup call.
    gitService.delete(gitService.fetchGitSourceCi(sourceId), branchName)
    sourceCleanService.cleanSource(gitService.fetchGitSourceCi(sourceId), Option(branchName))
  }

}
