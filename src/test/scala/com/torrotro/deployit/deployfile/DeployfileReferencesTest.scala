/*
 * Creates an environment whose only member is a host in another folder. It generates a Deployfile
 * and a DSL script for the environment folder over REST, applies each back, and checks that the
 * outside reference survives. A second test applies a script whose deployment fails validation and
 * checks that its CIs are still stored and the failure reported.
 */
package com.torrotro.deployit.deployfile

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Environment}
import com.torrotro.deployit.repository.RepositoryService
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{BeforeAll, Test}

import scala.jdk.CollectionConverters._

/** Deployfiles and DSL scripts of an environment directory whose refs point outside the script, over the server's REST path. */
class DeployfileReferencesTest extends WebContextTest("deployfilerefs") {
  /**
   * Responses are requested as plain text, the form in which the apply reports are checked.
   */
  override protected def accepts = "text/plain"
  private def repository = bean(classOf[RepositoryService])
  /**
   * Creates an unsaved CI of the named type and id and sets the given properties on it.
   */
  private def ci[T <: ConfigurationItem](t: String, id: String, props: (String, AnyRef)*): T = {
    val c = Type.valueOf(t).getDescriptor.newInstance[T](id)
    props.foreach { case (k, v) => c.setProperty(k, v) }
    c
  }
  /**
   * Ids of the environment's members as read back from the repository.
   */
  private def members = repository.read[Environment]("Environments/refs/env").getMembers.asScala.map(_.getId).toSet

  @BeforeAll def environmentOfAHost(): Unit = {
    val box = ci[ConfigurationItem]("test-v3.DummyJeeServer", "Infrastructure/refs-box", "hostName" -> "h1")
    // The host lies outside Environments/refs, so a script for that folder can only reach it by
    // ref.
    repository.create(box, ci("core.Directory", "Environments/refs"), ci("udm.Environment", "Environments/refs/env", "members" -> java.util.Set.of(box)))
  }

  @Test def generatedScriptsApplyUnchanged(): Unit = {
    val deployfile = call("GET", "/deployfile/generate?folder=Environments/refs").getContentAsString
    assertTrue(deployfile.contains("ref('Infrastructure/refs-box')"), deployfile)
    val applied = call("POST", "/deployfile/apply", deployfile)
    // Applying the unchanged Deployfile answers 200 with an empty report.
    assertEquals((200, ""), (applied.getStatus, applied.getContentAsString))

    val dsl = call("GET", "/dsl/generate?folder=Environments/refs").getContentAsString
    assertTrue(dsl.contains("ref('Infrastructure/refs-box')"), dsl)
    val dslApplied = call("POST", "/dsl/apply", dsl)
    // The DSL endpoint answers 204; the body is shown only if the check fails.
    assertEquals(204, dslApplied.getStatus, dslApplied.getContentAsString)
    // After both applies the environment still has its single member.
    assertEquals(Set("Infrastructure/refs-box"), members)
  }

  @Test def aDeploymentThatDoesNotValidateIsReportedAndTheRestApplied(): Unit = {
    val applied = call("POST", "/deployfile/apply", """xld {
      |  define(forEnvironments: 'Environments/refs') {
      |    environment('env') { members = [ref('Infrastructure/refs-box')] }
      |  }
      |  deploy('full', '1.0') {
      |    deployable('d', 'test-ci.FullDeployable') { intProperty = 1 }
      |  }
      |}""".stripMargin)
    // The request succeeds although the deployment part fails.
    assertEquals(200, applied.getStatus, applied.getContentAsString)
    val lines = applied.getContentAsString.linesIterator.toList
    // The first report line counts the CIs, and the second reports the deployment failure.
    assertEquals("Created 3, updated 0, renamed 0 and deleted 0 CIs", lines.head)
    assertTrue(lines(1).startsWith("Deployment failed due to: Value is required for property 'stringProperty'"), lines(1))
    // The deployable is stored even though its deployment did not validate.
    assertTrue(repository.exists("Applications/full/1.0/d"))
  }
}
