/*
 * Checks what PermissionEnforcer answers for a PersonalAuthenticationToken with a limited scope.
 * It covers single items, a batch of items, a global permission and the admin check. A non-legacy
 * token allows only the items, CI permissions and global permissions it lists. A legacy token with
 * empty scope still counts as admin.
 */
package com.torrotro.deployit.security

import java.util.{List => JList}

import com.torrotro.deployit.security.authentication.PersonalAuthenticationToken
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.deployit.security.permission.PlatformPermissions.{ADMIN, READ}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.springframework.security.core.Authentication
import org.springframework.security.core.authority.AuthorityUtils.createAuthorityList

import scala.jdk.CollectionConverters._

class PermissionEnforcerTest {
  // The checker grants everything, so any refusal below comes from the token's scope.
  private val enforcer = new PermissionEnforcer(new PermissionChecker {
    def checkPermission(p: JList[Permission], ci: String, roles: JList[Role]) = true
    def checkPermission(p: JList[Permission], ci: String, roles: JList[Role], a: Authentication) = true
  }, new RoleService {
    def getRolesFor(a: Authentication): JList[Role] = JList.of()
    def getRoles: JList[Role] = null
    def readRoleAssignments: JList[Role] = null
    def getRolesFor(u: String): JList[Role] = null
    def writeRoleAssignments(r: JList[Role]): Unit = ()
  })

  /**
   * Arguments in order: legacy flag, global permissions, CI ids, CI permission names. Every token
   * carries the ROLE_ADMIN authority.
   */
  private def token(legacy: Boolean, global: Set[String], cis: Set[String], ciPermissions: Set[String]) =
    new PersonalAuthenticationToken("u", createAuthorityList("ROLE_ADMIN"), legacy, global.asJava, cis.asJava, ciPermissions.asJava)

  @Test def tokenScopeLimitsItemsAndGlobalPermissions(): Unit = {
    val t = token(legacy = false, Set("login"), Set("Applications/A"), Set("read"))
    assertTrue(enforcer.hasPermission(t, JList.of(READ), "Applications/A"))
    assertFalse(enforcer.hasPermission(t, JList.of(READ), "Applications/B"))
    // The batch form maps each requested id to its own answer.
    assertEquals(Map("Applications/A" -> true, "Applications/B" -> false).asJava, enforcer.hasPermission(t, JList.of(READ), JList.of("Applications/A", "Applications/B")))
    // The token's global scope holds only "login", so ADMIN is refused.
    assertFalse(enforcer.hasPermission(t, ADMIN))
    assertFalse(enforcer.isAdmin(t)) // a ROLE_ADMIN user's token without "admin" in scope
    // With the legacy flag set, the empty scope sets do not stop ROLE_ADMIN from counting.
    assertTrue(enforcer.isAdmin(token(legacy = true, Set(), Set(), Set())))
  }
}
