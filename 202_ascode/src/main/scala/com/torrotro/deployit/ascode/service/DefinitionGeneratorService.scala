/*
 * Builds a Definition from a CI path and the CIs found under it. generate first runs validate,
 * which checks the path's form, that it exists and that READ is granted, and then searches the
 * repository with the path as ancestor. The search is filtered by the logged-in user's READ
 * permission and capped at GENERATE_CI_LIMIT.
 */
package com.torrotro.deployit.ascode.service

import com.torrotro.ascode.exception.AsCodeException
import com.torrotro.ascode.yaml.model.{CiSpec, Definition}
import com.torrotro.deployit.ascode.Version
import com.torrotro.deployit.ascode.service.validation.PermissionValidator
import com.torrotro.deployit.core.IdExtensions._
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.deployit.security.PermissionEnforcer
import com.torrotro.deployit.security.permission.PlatformPermissions.READ
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.collection.convert.ImplicitConversions._

object DefinitionGeneratorService {
  /**
   * This is the largest CI count generate accepts; a bigger result fails rather than being cut
   * short.
   */
  val GENERATE_CI_LIMIT: Int = 256
}

@Service
class DefinitionGeneratorService @Autowired()(
  repository: RepositoryService,
  permissionEnforcer: PermissionEnforcer,
  permissionValidator: PermissionValidator) {

  import DefinitionGeneratorService._

  /**
   * The checks run in this order, so an empty or slash-prefixed id such as "/Applications" is
   * rejected before the repository is queried.
   */
  private def validate(ciId: String): Unit = {
    if (ciId.isEmpty)
      throw new AsCodeException("Generated path cannot be empty")
    if (ciId.startsWith("/"))
      throw new AsCodeException(s"Cannot generate definition for path `$ciId`. It should not start with `/`")
    if (!repository.exists(ciId))
      throw new AsCodeException(s"A CI with id `$ciId` does not exist")

    permissionValidator.checkPermissions(READ, ciId :: Nil)
  }

  def generate(ciId: String): Definition = {
    validate(ciId)

    val params = new SearchParameters()
    params.setAncestor(ciId)
    // one extra result lets an oversized tree be detected
    params.setResultsPerPage(GENERATE_CI_LIMIT + 1)
    permissionEnforcer.applyLoggedInUserPermission(params, READ)

    val cis = repository.listEntities(params).toList

    // With a limit of 256, a page of 257 results means the tree is too large.
    if (cis.length > GENERATE_CI_LIMIT) {
      throw new AsCodeException(s"The result contains more then $GENERATE_CI_LIMIT configuration items." +
        " Please narrow down the amount of CIs by specifying a more specific path.")
    }

    Definition(
      Version.XLD_API_VERSION,
      None,
      ciId.getRoot,
      CiSpec(cis)
    )
  }
}
