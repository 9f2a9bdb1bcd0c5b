/*
 * Exercises properties that refer to a Vault lookup, over the REST API and SQL repository of a
 * WebContextTest. Each test starts a VaultStandIn serving a kv secret and stores a Vault Server CI
 * with that url and token, plus a LookupValueProvider reading from it. It then stores CIs whose
 * $externalProperties name a key and that provider, deploys through the REST calls below and
 * checks the effects. The first test covers a deployable's property, and the second a container's
 * property across deployment, update, rollback and undeployment. Each test closes the Vault in
 * finally.
 */
package com.torrotro.deployit.service.externalproperties

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import java.nio.file.Files
import standin.VaultStandIn

import scala.jdk.CollectionConverters._

/** A deployable's and a container's property that point at a Vault lookup, over the server's REST API and SQL repository. */
class ExternalPropertiesTest extends WebContextTest("externalproperties") {

  /**
   * JSON of a vault-app package at the version and a test-plugin.Secret whose word property is
   * looked up under the key. In the s-interpolator, $$ gives a literal $, so the field name is
   * $externalProperties.
   */
  private def secret(version: String, key: String) =
    s"""{"id": "Applications/vault-app/$version", "type": "udm.DeploymentPackage", "application": "Applications/vault-app"},
       |{"id": "Applications/vault-app/$version/word", "type": "test-plugin.Secret",
       | "$$externalProperties": {"word": {"key": "$key", "providerId": "Configuration/vault-lookup"}}}""".stripMargin

  /** Starts the task over REST, waits for it to end and gives its final state and the logs of its steps. */
  private def run(task: String): (TaskExecutionState, String) = {
    // Logs of all steps are joined with no separator between them.
    val ran = runTask(task)
    (ran.getState, ran.getSteps.asScala.map(_.getLog).mkString)
  }

  /** Creates the task of the prepared deployment, its deployeds generated, over REST. */
  private def task(prepared: String): String =
    // prepare/deployeds fills in the deployeds of the prepared deployment. POSTing that to
    // /deployment creates the task, and its body is the task id.
    call("POST", "/deployment", call("POST", "/deployment/prepare/deployeds", prepared).getContentAsString).getContentAsString

  /** Deploys the version to the environment over REST, waits for the task to end and gives the logs of its steps. */
  private def deploy(version: String, environment: String): String =
    // Only the logs are kept; the final state is dropped.
    run(task(call("GET", s"/deployment/prepare/initial?version=$version&environment=$environment").getContentAsString))._2

  @Test def aDeployedPropertyTakesTheValueOfTheVaultAtDeploymentAndAMissingKeyFailsThePreparation(): Unit = {
    // Serves the key password with value vault-pass at app/db of a version 2 kv engine mounted at
    // kv.
    val vault = new VaultStandIn("s.t0ken", "role-1", "secret-1").secret("kv", 2, "app/db", java.util.Map.of("password", "vault-pass"))
    try {
      val created = call("POST", "/repository/cis", s"""[
        |{"id": "Configuration/vault", "type": "secrets.hashicorp.vault.Server", "serverAddress": "${vault.url}", "token": "s.t0ken"},
        |{"id": "Configuration/vault-lookup", "type": "secrets.hashicorp.vault.LookupValueProvider", "vaultServer": "Configuration/vault", "secretPaths": ["kv/app/db"]},
        |{"id": "Infrastructure/vault-host", "type": "overthere.LocalHost", "os": "UNIX"},
        |{"id": "Environments/vault-env", "type": "udm.Environment", "members": ["Infrastructure/vault-host"]},
        |{"id": "Applications/vault-app", "type": "udm.Application"}, ${secret("1.0", "password")}, ${secret("2.0", "missing")}]""".stripMargin)
      // On any status but 200, the response body becomes the failure message.
      assertEquals(200, created.getStatus, created.getContentAsString)
      val stored = call("GET", "/repository/ci/Applications/vault-app/1.0/word", accept = "application/xml").getContentAsString
      // The stored CI keeps only the reference, with the key and the provider id, and never the
      // looked-up value.
      assertTrue(stored.contains("""<external-properties><property name="word" key="password" providerId="Configuration/vault-lookup"/>""") && !stored.contains("vault-pass"), stored)

      val logs = deploy("Applications/vault-app/1.0", "Environments/vault-env")
      // The value is looked up when the deployment runs, so the step log shows vault-pass.
      assertTrue(logs.linesIterator.contains("The word is vault-pass"), logs)

      // Version 2.0 asks for the key missing, which the secret lacks, so preparing fails with 400
      // and a message naming the provider and the key.
      val missing = call("GET", "/deployment/prepare/initial?version=Applications/vault-app/2.0&environment=Environments/vault-env")
      assertEquals(400, missing.getStatus)
      assertTrue(missing.getContentAsString.contains("[Configuration/vault-lookup] has no value for key [missing]"), missing.getContentAsString)
    } finally vault.close()
  }

  @Test def aServersHomeLookedUpAloneOrOverAStoredOneIsWhereADeploymentTheRollbackOfAnUpdateAndTheUndeploymentAct(): Unit = {
    // home and other are the directories the lookups point at. stored is the value kept on the CI,
    // which should never be used.
    val (home, other, stored) = (Files.createTempDirectory("home"), Files.createTempDirectory("other"), Files.createTempDirectory("stored"))
    val vault = new VaultStandIn("s.t0ken", null, null).secret("kv", 2, "app/srv", java.util.Map.of("home", home.toString, "other", other.toString))
    try {
      // A JSON fragment that makes a server's home property a lookup of the given key.
      val lookup = (key: String) => s""""$$externalProperties": {"home": {"key": "$key", "providerId": "Configuration/home-lookup"}}"""
      val version = (v: String, name: String) => s"""{"id": "Applications/home-app/$v", "type": "udm.DeploymentPackage", "application": "Applications/home-app"},
        |{"id": "Applications/home-app/$v/$name", "type": "test-plugin.Greeter"}""".stripMargin
      val created = call("POST", "/repository/cis", s"""[
        |{"id": "Configuration/home-vault", "type": "secrets.hashicorp.vault.Server", "serverAddress": "${vault.url}", "token": "s.t0ken"},
        |{"id": "Configuration/home-lookup", "type": "secrets.hashicorp.vault.LookupValueProvider", "vaultServer": "Configuration/home-vault", "secretPaths": ["kv/app/srv"]},
        |{"id": "Infrastructure/home-host", "type": "overthere.LocalHost", "os": "UNIX"},
        |{"id": "Infrastructure/home-host/srv", "type": "test-plugin.Server", "host": "Infrastructure/home-host", ${lookup("home")}},
        |{"id": "Infrastructure/home-host/kept", "type": "test-plugin.Server", "host": "Infrastructure/home-host", "home": "$stored", ${lookup("other")}},
        |{"id": "Environments/home-env", "type": "udm.Environment", "members": ["Infrastructure/home-host/srv", "Infrastructure/home-host/kept"]},
        |{"id": "Applications/home-app", "type": "udm.Application"}, ${version("1.0", "hello")}, ${version("2.0", "hi")}]""".stripMargin)
      assertEquals(200, created.getStatus, created.getContentAsString)
      val logs = deploy("Applications/home-app/1.0", "Environments/home-env")
      // One note each in home and other and none in stored shows that the lookup wins over a
      // stored value. The logs serve as the failure message.
      assertEquals(List(List("note"), List("note"), List()), List(home, other, stored).map(_.toFile.list.toList), logs)

      // Prepares an update of the deployed application to 2.0 and creates its task, which is run
      // next.
      val update = task(call("GET", "/deployment/prepare/update?version=Applications/home-app/2.0&deployedApplication=Environments/home-env/home-app").getContentAsString)
      assertEquals(TaskExecutionState.EXECUTED, run(update)._1)
      val notes = () => List(home, other).map(h => Files.readString(h.resolve("note")))
      // The update writes version 2.0's greeting (hi) into both looked-up homes.
      assertEquals(List("hi\n", "hi\n"), notes())
      // Rolling back the update task gives a new task id, which run executes.
      val (rolledBack, rollbackLogs) = run(call("POST", s"/deployment/rollback/$update").getContentAsString)
      assertEquals(TaskExecutionState.EXECUTED, rolledBack, rollbackLogs)
      // The rollback restores version 1.0's greeting (hello) in both homes.
      assertEquals(List("hello\n", "hello\n"), notes())
      val undeploy = call("GET", "/deployment/prepare/undeploy?deployedApplication=Environments/home-env/home-app").getContentAsString
      val (undeployed, undeployLogs) = run(call("POST", "/deployment", undeploy).getContentAsString)
      assertEquals(TaskExecutionState.EXECUTED, undeployed, undeployLogs)
      // Undeploying removes the notes from the looked-up homes, and stored stays empty.
      assertEquals(List(), List(home, other, stored).flatMap(_.toFile.list))
      // The deployed application no longer exists in the repository.
      assertEquals(404, call("GET", "/repository/ci/Environments/home-env/home-app").getStatus)
    } finally vault.close()
  }
}
