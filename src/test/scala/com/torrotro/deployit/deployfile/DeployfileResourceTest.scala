/*
 * Drives the /deployfile endpoints against the repository. The tests generate scripts from folders
 * and apply them with creates, updates, type changes and deletions. They also check edit
 * permission, encryption, refusal of failing or process-starting scripts, and multipart uploads.
 * apply posts as admin unless a user is given. dirs creates only missing directories, because the
 * tests share one repository. Each apply returns a plain-text report of created, updated, renamed
 * and deleted counts.
 */
package com.torrotro.deployit.deployfile

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.{PermissionEditor, Role, RoleService, UserService}
import com.torrotro.deployit.security.permission.PlatformPermissions.{LOGIN, READ}
import com.torrotro.deployit.util.PasswordEncrypter
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** Deployfiles generated from and applied to the repository over /deployfile. */
class DeployfileResourceTest extends WebContextTest("deployfile") {
  override protected def accepts = "text/plain"
  private def repository = bean(classOf[RepositoryService])
  private def ci[T <: ConfigurationItem](t: String, id: String, props: (String, AnyRef)*): T = {
    val c = Type.valueOf(t).getDescriptor.newInstance[T](id)
    props.foreach { case (k, v) => c.setProperty(k, v) }
    c
  }
  /**
   * Posts the script as the body; user is name:password, admin by default.
   */
  private def apply(deployfile: String, user: String = "admin:s3cret") = call("POST", "/deployfile/apply", deployfile, user = user)
  /**
   * Skips ids that already exist, so several tests can ask for the same parent folders.
   */
  private def dirs(ids: String*) = ids.filterNot(repository.exists).map(ci[ConfigurationItem]("core.Directory", _))

  @Test def generatesAndAppliesDeployfiles(): Unit = {
    val host = ci[Container]("test-v3.DummyJeeServer", "Infrastructure/df/jee", "hostName" -> "h1")
    val dict = ci[Dictionary]("udm.Dictionary", "Environments/df/dict", "entries" -> java.util.Map.of("k", "v"))
    val env = ci[Environment]("udm.Environment", "Environments/df/env", "members" -> java.util.Set.of(host), "dictionaries" -> java.util.List.of(dict))
    val app = ci[Application]("udm.Application", "Applications/df/shop")
    // The address holds a quote and a newline, which the generated script must escape so it
    // applies unchanged.
    val ssh = ci[Container]("overthere.SshHost", "Infrastructure/df/ssh", "os" -> "UNIX", "connectionType" -> "SCP", "address" -> "it's\nhere", "username" -> "u")
    repository.create(dirs("Infrastructure/df", "Environments/df", "Applications/df") ++ Seq(host, ssh, dict, env, app,
      ci("udm.DeploymentPackage", "Applications/df/shop/1.0", "application" -> app), ci("test-v3.DummyDeployable", "Applications/df/shop/1.0/d", "listProps" -> java.util.List.of("a"))): _*)
    val all = call("GET", "/deployfile/generate?folder=Infrastructure/df&folder=Environments/df&folder=Applications/df").getContentAsString
    // The generated text writes enum values by full class name and refers to CIs in other folders
    // with ref.
    Seq("infrastructure('jee', 'test-v3.DummyJeeServer') {", "hostName = 'h1'", "connectionType = com.torrotro.overthere.ssh.SshConnectionType.SCP", "dictionary('dict', [", "ref('Infrastructure/df/jee')",
      "deploy('shop', '1.0') {", "deployable('d', 'test-v3.DummyDeployable')").foreach(line => assertTrue(all.contains(line), all))
    // what was generated applies without a change
    val definitions = call("GET", "/deployfile/generate?folder=Infrastructure/df&folder=Environments/df").getContentAsString
    // Reapplying the generated definitions yields an empty report.
    assertEquals("", apply(definitions).getContentAsString)

    // Role deployers, with a null id and dev as its principal.
    bean(classOf[RoleService]).writeRoleAssignments(java.util.List.of(new Role(null, "deployers", java.util.List.of("dev"))))
    // Keeps jee with a new host name, adds jee2 and redefines env. dict and ssh are left out, so
    // they are deleted, giving the counts below.
    val applied = apply("""xld {
      |  define(forInfrastructure: 'Infrastructure/df') {
      |    infrastructure('jee', 'test-v3.DummyJeeServer') { hostName = 'h2' }
      |    infrastructure('jee2', 'test-v3.DummyJeeServer') { }
      |  }
      |  define(forEnvironments: directory('Environments/df') { permissions = ['deployers': ['read']] }) {
      |    environment('env') { members = [ref('Infrastructure/df/jee'), ref('Infrastructure/df/jee2')] }
      |  }
      |}""".stripMargin)
    assertEquals("Created 1, updated 2, renamed 0 and deleted 2 CIs", applied.getContentAsString)
    assertEquals("h2", repository.read[Container]("Infrastructure/df/jee").getProperty[String]("hostName"))
    assertEquals(Set("Infrastructure/df/jee", "Infrastructure/df/jee2"), repository.read[Environment]("Environments/df/env").getMembers.asScala.map(_.getId).toSet)
    assertFalse(repository.exists("Environments/df/dict") || repository.exists("Infrastructure/df/ssh"))
    val permissions = bean(classOf[PermissionEditor])
    // The permissions in the directory() call are stored on Environments/df.
    assertEquals(Map("deployers" -> Set(READ)), permissions.readPermissions("Environments/df").asScala.map { case (r, p) => r.getName -> p.asScala.toSet })

    // a deployer may read the directory, not edit it
    permissions.editPermissions("global", java.util.Map.of(bean(classOf[RoleService]).getRoles.get(0), java.util.Set.of(LOGIN)))
    // dev can now log in and read Environments/df but has no edit permission.
    bean(classOf[UserService]).create("dev", "d3v")
    val refused = apply(definitions, "dev:d3v")
    // The refusal is a 403 that names the missing permission and the folder.
    assertEquals((403, "You do not have repo#edit permission on Infrastructure/df"), (refused.getStatus, refused.getContentAsString))

    // The endpoint returns the posted value encrypted, in a form the shared encrypter can decrypt.
    val encrypted = call("POST", "/deployfile/encrypt", "s3cret").getContentAsString
    val encrypter = PasswordEncrypter.getInstance
    assertEquals((true, "s3cret"), (encrypter.isEncrypted(encrypted), encrypter.decrypt(encrypted)))
  }

  @Test def refusesScriptsThatFailOrReachOutsideTheDeployfile(): Unit = {
    val failing = apply("xld {\n  define(forInfrastructure: 'Infrastructure/bad') {\n    infrastructure('x', 'test-v3.NoSuchType') { }\n  }\n}")
    // An unknown type fails the script, and the report names the script line, 3 here.
    assertEquals((400, "Error while executing script on line 3."), (failing.getStatus, failing.getContentAsString))
    // A script that starts a process through Groovy's String.execute() is refused with 400 as
    // well.
    assertEquals(400, apply("xld {\n  define(forInfrastructure: 'Infrastructure/bad') {\n    infrastructure('x', 'test-v3.DummyJeeServer') { hostName = 'hostname'.execute().text }\n  }\n}").getStatus)
    // Neither refused script leaves its folder behind.
    assertFalse(repository.exists("Infrastructure/bad"))
  }

  @Test def replacesACiOfAnotherTypeAndDeletesWhatTheDeployfileLeavesOut(): Unit = {
    repository.create(dirs("Infrastructure/tc") ++ Seq(ci[Container]("test-v3.DummyJeeServer", "Infrastructure/tc/a"), ci[Container]("test-v3.DummyJeeServer", "Infrastructure/tc/b")): _*)
    // a is redefined with another type and b is left out of the script.
    assertEquals("Created 1, updated 0, renamed 2 and deleted 2 CIs",
      apply("xld {\n  define(forInfrastructure: 'Infrastructure/tc') {\n    infrastructure('a', 'test-v3.DummyHost') { }\n  }\n}").getContentAsString)
    assertEquals("test-v3.DummyHost", repository.read[Container]("Infrastructure/tc/a").getType.toString)
    // Only a remains in the folder.
    assertEquals(List("Infrastructure/tc/a"), repository.listEntities[ConfigurationItem](new com.torrotro.deployit.repository.SearchParameters().setParent("Infrastructure/tc")).asScala.map(_.getId).toList)
  }

  @Test def appliesAMultipartDeployfileThatUploadsNothing(): Unit = {
    // Multipart body with boundary b and only a deployFile part.
    val multipart = "--b\r\nContent-Disposition: form-data; name=\"deployFile\"\r\n\r\n" +
      "xld {\n  define(forInfrastructure: 'Infrastructure/mp') {\n    infrastructure('h', 'test-v3.DummyJeeServer') { }\n  }\n}\r\n--b--\r\n"
    val applied = call("POST", "/deployfile/apply", multipart, contentType = "multipart/form-data; boundary=b")
    assertEquals(200, applied.getStatus, applied.getContentAsString)
    assertTrue(repository.exists("Infrastructure/mp/h"))
  }

  @Test def deploysANewVersionOfAnApplicationWhereItIsWithItsUploadedFiles(): Unit = {
    repository.create(dirs("Applications/ap") :+ ci[Application]("udm.Application", "Applications/ap/web"): _*)
    // web already exists under Applications/ap, so creating it under another directory is refused
    // with a message naming both.
    val moved = apply("xld {\n  deploy('web', '1.0', directory: 'Applications/other') { }\n}")
    assertTrue(moved.getContentAsString.contains("Can not create web under Applications/other, since it's already exist as Applications/ap/web"), moved.getContentAsString)
    val deployfile = "xld {\n  define(forEnvironments: 'Environments/ap') { environment('env') { } }\n" +
      "  deploy('web', '2.0') {\n    deployable('a', 'test-ci.DummyFileArtifact') { fileUri = upload('a.txt') }\n  }\n}"
    // The upload part's filename, a.txt, is the one upload('a.txt') in the script refers to.
    val multipart = s"--b\r\nContent-Disposition: form-data; name=\"deployFile\"\r\n\r\n$deployfile\r\n" +
      "--b\r\nContent-Disposition: form-data; name=\"artifacts\"; filename=\"a.txt\"\r\n\r\nhello\r\n--b--\r\n"
    val applied = call("POST", "/deployfile/apply", multipart, contentType = "multipart/form-data; boundary=b").getContentAsString
    // The valid deployment is started and reported.
    assertTrue(applied.contains("Started deployment: "), applied)
    assertTrue(repository.exists("Environments/ap/env"))
    // The new version is placed under the existing application in Applications/ap, and its
    // artifact holds the uploaded bytes.
    assertEquals("hello", new String(repository.read[SourceArtifact]("Applications/ap/web/2.0/a").getFile.getInputStream.readAllBytes))
  }
}
