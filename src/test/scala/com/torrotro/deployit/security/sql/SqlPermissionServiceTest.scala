/*
 * Checks that SQL-stored permissions given to a role on a directory apply to its subtree, only for
 * the role's principals. A context on its own Derby database wires the repository, the permission
 * and role services, the CI resolver and the permission handler binding. The test creates
 * directories, assigns alice to a role and grants two permissions on one directory. It then checks
 * them through the handlers for alice and bob, in a security-filtered search and when revoked.
 */
package com.torrotro.deployit.security.sql

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException
import com.torrotro.deployit.core.sql.MainDatabase
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.sql.{CiHistoryRepository, SqlCiRepository, SqlRepositoryService}
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.security.permission.PermissionHandler.Binding
import com.torrotro.deployit.security.permission.{DeployitPermissions, Permission, PlatformPermissions}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

object SqlPermissionServiceTest {
  @BeforeAll def boot(): Unit = LocalBooter.boot()

  lazy val context = MainDatabase.context(MainDatabase.derby("permissions"), classOf[SqlCiRepository], classOf[CiHistoryRepository],
    classOf[SqlRepositoryService], classOf[CiResolver], classOf[SqlPermissionService], classOf[SqlRoleService], classOf[Binding])
}

class SqlPermissionServiceTest {

  import SqlPermissionServiceTest.context

  /**
   * Signs in as the user with no authorities, evaluates the by-name block, and clears the security
   * context even when the block throws.
   */
  private def as[T](user: String)(block: => T): T = {
    SecurityContextHolder.getContext.setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List().asJava))
    try block finally SecurityContextHolder.clearContext()
  }

  @Test def grantsAPermissionOnADirectoryToItsTreeForTheRolesPrincipalsOnly(): Unit = {
    val repository = context.getBean(classOf[RepositoryService])
    val permissions = context.getBean(classOf[SqlPermissionService])
    def dir(id: String) = Type.valueOf("core.Directory").getDescriptor.newInstance[ConfigurationItem](id)
    repository.create(dir("Environments/secured"), dir("Environments/secured/inner"), dir("Environments/open"))
    val deployers = new Role(null, "deployers", List("alice").asJava)
    context.getBean(classOf[SqlRoleService]).writeRoleAssignments(List(deployers).asJava)
    val granted: Set[Permission] = Set(PlatformPermissions.READ, DeployitPermissions.DEPLOY_INITIAL)
    // The map assigns each role its full set of permissions on the directory.
    permissions.editPermissions("Environments/secured", Map(deployers -> granted.asJava).asJava)

    assertEquals(granted, permissions.readPermissions("Environments/secured", null, null, null).get(deployers).asScala)
    val read = PlatformPermissions.READ.getPermissionHandler
    assertTrue(as("alice")(read.hasPermission("Environments/secured/inner")))
    // A path that is not stored is checked against its nearest stored parent.
    assertTrue(as("alice")(read.hasPermission("Environments/secured/inner/new"))) // not stored yet: checked on its parent
    assertFalse(as("alice")(read.hasPermission("Environments/open")))
    // Only the granted permissions apply; EDIT_REPO was not granted.
    assertFalse(as("alice")(PlatformPermissions.EDIT_REPO.getPermissionHandler.hasPermission("Environments/secured")))
    // bob is not a principal of the role, so the grant does not reach him.
    assertFalse(as("bob")(read.hasPermission("Environments/secured/inner")))
    val readable = new com.torrotro.deployit.repository.SearchParameters().setAncestor("Environments")
      .setSecurityParameters(List(deployers.getId).asJava, List("read").asJava)
    // The search returns only the CIs on which the role holds "read", in path order, so
    // Environments/open is left out.
    assertEquals(List("Environments/secured", "Environments/secured/inner"), repository.list(readable).asScala.map(_.getId).toList)
    // LOGIN cannot be granted on a CI, so the edit is refused.
    assertThrows(classOf[IncorrectArgumentException], () => permissions.editPermissions("Environments/open", Map(deployers -> Set[Permission](PlatformPermissions.LOGIN).asJava).asJava))

    // An empty set revokes the role's permissions on the directory, and the subtree loses access
    // with it.
    permissions.editPermissions("Environments/secured", Map(deployers -> Set[Permission]().asJava).asJava)
    assertFalse(as("alice")(read.hasPermission("Environments/secured/inner")))
  }
}
