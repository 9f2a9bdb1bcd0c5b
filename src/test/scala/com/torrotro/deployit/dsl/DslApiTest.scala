/*
 * Exercises the DSL endpoints through `WebContextTest`. /dsl/generate returns a script for the
 * requested repository folders, and /dsl/apply runs a posted script as the given user. Each test
 * sets up CIs, roles and permissions through server beans, calls the endpoint, and then checks the
 * status and the repository. A successful apply answers 204, a script error or a reflective call
 * answers 400, and a user without permissions gets 403. In the refused cases the tests check that
 * nothing was created.
 */
package com.torrotro.deployit.dsl

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Container, Dictionary, Environment}
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.{PermissionEditor, Role, RoleService, UserService}
import com.torrotro.deployit.security.permission.Permission
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** /dsl/generate and /dsl/apply over the server's web context. */
class DslApiTest extends WebContextTest("dsl") {
  override protected def accepts = "text/plain"

  private def repo = bean(classOf[RepositoryService])
  private def ci[T <: ConfigurationItem](t: String, id: String): T = Type.valueOf(t).getDescriptor.newInstance[T](id)
  /**
   * Posts the script as the request body; the user is given as "name:password" and defaults to the
   * admin account.
   */
  private def apply(script: String, user: String = "admin:s3cret") = call("POST", "/dsl/apply", script, user = user)

  @Test def aGeneratedScriptChangedAndAppliedChangesTheRepository(): Unit = {
    val host = ci[Container]("overthere.LocalHost", "Infrastructure/dsl/local")
    val (env, dict) = (ci[Environment]("udm.Environment", "Environments/dsl/dev"), ci[Dictionary]("udm.Dictionary", "Environments/dsl/dict"))
    host.setProperty("os", "UNIX")
    env.setMembers(Set(host).asJava)
    dict.setEntries(Map("port" -> "8080").asJava)
    // Parent directories are created before their children, and the environment after the host it
    // lists as a member.
    repo.create(ci("core.Directory", "Infrastructure/dsl"), host, ci("core.Directory", "Environments/dsl"), dict, env)
    bean(classOf[RoleService]).writeRoleAssignments(java.util.List.of(new Role(null, "deployers")))
    val permissions = bean(classOf[PermissionEditor])
    // Grants the deployers role read on Environments/dsl, which is why the generated script
    // contains `'deployers': ['read']`.
    permissions.editPermissions("Environments/dsl", Map(bean(classOf[RoleService]).getRoles.get(0) -> Set(Permission.find("read")).asJava).asJava)
    val script = call("GET", "/dsl/generate?folder=Environments/dsl&folder=Infrastructure/dsl").getContentAsString
    assertTrue(script.contains("environment('dev')") && script.contains("ref('Infrastructure/dsl/local')") && script.contains("'deployers': ['read']"), script)
    // Plain text edits rename the host from local to web in both its definition and the
    // environment's reference. They also change the port to 9090 and add repo#edit. After
    // applying, the old host is gone, so apply brings the folder in line with the script rather
    // than only adding to it.
    val applied = apply(script.replace("local", "web").replace("'8080'", "'9090'").replace("['read']", "['read', 'repo#edit']"))
    assertEquals(204, applied.getStatus, applied.getContentAsString)
    assertFalse(repo.exists("Infrastructure/dsl/local"))
    assertEquals(List("Infrastructure/dsl/web"), repo.read[Environment]("Environments/dsl/dev").getMembers.asScala.map(_.getId).toList)
    assertEquals("9090", repo.read[Dictionary]("Environments/dsl/dict").getEntries.get("port"))
    assertEquals(Set("read", "repo#edit"), permissions.readPermissions("Environments/dsl").asScala.values.flatMap(_.asScala.map(_.getPermissionName)).toSet)
  }

  @Test def aScriptErrorIsRefusedNamingItsLine(): Unit = {
    // The unknown property sits on the script's third line, and the error message must name that
    // line.
    val refused = apply("xld {\n  scope(forEnvironments: 'Environments/bad') {\n    environment('e') { noSuchProperty = 1 }\n  }\n}")
    assertEquals((400, true), (refused.getStatus, refused.getContentAsString.contains("Error while executing script on line 3.")), refused.getContentAsString)
    assertFalse(repo.exists("Environments/bad"))
  }

  @Test def reflectionIsRefusedBeforeTheScriptRuns(): Unit = {
    // The same scope with a literal name succeeds below, so the 400 comes from the `Class.forName`
    // call, and no environment is created before the refusal.
    val refused = apply("xld { scope(forEnvironments: 'Environments/reflect') { environment(Class.forName('java.lang.String').simpleName) { } } }")
    assertEquals(400, refused.getStatus, refused.getContentAsString)
    assertFalse(repo.exists("Environments/reflect"))
    assertEquals(204, apply("xld { scope(forEnvironments: 'Environments/reflect') { environment('String') { } } }").getStatus)
  }

  @Test def aUserWhoMayEditTheParentAppliesAScopeThatSetsNoPermissions(): Unit = {
    repo.create(ci[ConfigurationItem]("core.Directory", "Environments/edit"))
    bean(classOf[RoleService]).writeRoleAssignments(java.util.List.of(new Role(null, "editors", java.util.List.of("ed"))))
    val editors = bean(classOf[RoleService]).getRoles.get(0)
    val permissions = bean(classOf[PermissionEditor])
    // ed may log in and has read and repo#edit on the parent folder only, not on the sub scope,
    // which does not exist yet.
    permissions.editPermissions("global", Map(editors -> Set(Permission.find("login")).asJava).asJava)
    permissions.editPermissions("Environments/edit", Map(editors -> Set(Permission.find("read"), Permission.find("repo#edit")).asJava).asJava)
    bean(classOf[UserService]).create("ed", "3d1t")
    // The scope grants no permissions, so edit rights on the parent are enough to create the sub
    // scope and its environment.
    val applied = apply("xld { scope(forEnvironments: 'Environments/edit/sub') { environment('e') { } } }", "ed:3d1t")
    assertEquals(204, applied.getStatus, applied.getContentAsString)
    assertTrue(repo.exists("Environments/edit/sub/e"))
  }

  @Test def aUserWithoutPermissionsCanNeitherGenerateNorApply(): Unit = {
    // nobody belongs to no role, so both the generate call and the apply call are refused and no
    // folder appears.
    bean(classOf[UserService]).create("nobody", "n0body")
    assertEquals(403, call("GET", "/dsl/generate?folder=Environments", user = "nobody:n0body").getStatus)
    assertEquals(403, apply("xld { scope(forEnvironments: 'Environments/nobody') { environment('e') { } } }", "nobody:n0body").getStatus)
    assertFalse(repo.exists("Environments/nobody"))
  }
}
