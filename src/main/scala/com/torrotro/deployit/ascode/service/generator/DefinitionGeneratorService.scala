/*
 * Builds definitions that describe what already exists. It can include the readable CI tree under
 * one path, plus roles with their principals, usernames and global permissions. generate checks
 * the security permission once, before anything is read. It then joins the selected parts in a
 * fixed order, and each part is built only when its flag is on. The CI part rejects a bad path, a
 * missing CI or a missing read permission, and it refuses trees larger than GENERATE_CI_LIMIT.
 */
package com.torrotro.deployit.ascode.service.generator

import com.torrotro.ascode.exception.AsCodeException
import com.torrotro.ascode.yaml.model.{Definition, PermissionsSpec, RolesSpec, Spec, UsersSpec}
import com.torrotro.deployit.ascode.Version
import com.torrotro.deployit.ascode.service.validation.PermissionValidator
import com.torrotro.deployit.ascode.yaml.model.CiSpec
import com.torrotro.deployit.core.IdExtensions._
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.deployit.security.{PermissionDeniedException, PermissionEditor, RoleService, UserService}
import com.torrotro.deployit.security.permission.PlatformPermissions.{EDIT_SECURITY, READ}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

object DefinitionGeneratorService {
  /**
   * The search asks for one item more than this limit, so an oversized tree shows up without
   * counting all of it.
   */
  val GENERATE_CI_LIMIT: Int = 256

  /** What to generate: the CI tree under a path (none: no CIs), global permissions, roles, users, with secrets or not. */
  case class GeneratorConfig(path: Option[String], globalPermissions: Boolean, roles: Boolean, users: Boolean, includeSecrets: Boolean)
}

/**
 * Generates the definitions of what the repository holds, as far as the logged-in user may read it, and of the
 * roles, users and global permissions, for a user who may edit security.
 */
@Service
class DefinitionGeneratorService @Autowired()(repository: RepositoryService, permissionValidator: PermissionValidator,
                                              roleService: RoleService, userService: UserService, permissionEditor: PermissionEditor) {
  import DefinitionGeneratorService._

  def generate(config: GeneratorConfig): List[Definition] = {
    // This check applies only when a security section is requested, so a CI-only request needs no
    // edit-security permission.
    if ((config.roles || config.users || config.globalPermissions) && !EDIT_SECURITY.getPermissionHandler.hasPermission(""))
      throw PermissionDeniedException.forPermission(EDIT_SECURITY, null: String)
    // Because spec is by-name, a section whose flag is off never calls its service; Option.when
    // gives None and the section drops out.
    def security(on: Boolean, kind: String, spec: => Spec) = Option.when(on)(Definition(Version.XLD_API_VERSION, None, kind, spec))
    // The order is CI tree, Roles, Users, Permissions. For example, path Some("Applications") with
    // only users set yields two definitions. Permission entries are sorted by name, and each
    // entry's permission names are sorted too, so repeated calls give the same output.
    config.path.map(generateCis).toList ++
      security(config.roles, "Roles", RolesSpec(roleService.readRoleAssignments.asScala.toList.map(r => r.getName -> r.getPrincipals.asScala.toList))) ++
      security(config.users, "Users", UsersSpec(userService.listUsernames.asScala.toList)) ++
      security(config.globalPermissions, "Permissions", PermissionsSpec(permissionEditor.readPermissions("").asScala.toList
        .map(e => e._1.getName -> e._2.asScala.map(_.getPermissionName).toList.sorted).sortBy(_._1)))
  }

  private def generateCis(ciId: String): Definition = {
    // Ids are relative, so a leading slash can never name a CI.
    if (ciId.startsWith("/"))
      throw new AsCodeException(s"Cannot generate definition for path `$ciId`. It should not start with `/`")
    if (!repository.exists(ciId))
      throw new AsCodeException(s"A CI with id `$ciId` does not exist")
    // Read permission is checked on the root itself; the search below filters its descendants by
    // the same permission.
    permissionValidator.checkPermissions(READ, ciId :: Nil)

    // With the limit at 256 the page holds up to 257 results. If 300 readable CIs exist, 257 come
    // back and the length check fails; with exactly 256 it passes.
    val params = new SearchParameters().setAncestor(ciId).setResultsPerPage(GENERATE_CI_LIMIT + 1)
    READ.getPermissionHandler.applyPermission(params)
    val cis = repository.listEntities[ConfigurationItem](params).asScala.toList
    if (cis.length > GENERATE_CI_LIMIT)
      throw new AsCodeException(s"The result contains more then $GENERATE_CI_LIMIT configuration items." +
        " Please narrow down the amount of CIs by specifying a more specific path.")
    // The kind is taken from the root of the id. The CIs are returned as read, with no pending
    // references.
    Definition(Version.XLD_API_VERSION, None, ciId.getRoot, CiSpec(cis, Nil))
  }
}
