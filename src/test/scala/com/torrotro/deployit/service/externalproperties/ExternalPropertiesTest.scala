package com.torrotro.deployit.service.externalproperties

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.tasker.IEngine
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import java.nio.file.Files
import standin.VaultStandIn

import scala.jdk.CollectionConverters._

/** A deployable's and a container's property that point at a Vault lookup, over the server's REST API and SQL repository. */
class ExternalPropertiesTest extends WebContextTest("externalproperties") {

  private def secret(version: String, key: String) =
    s"""{"id": "Applications/vault-app/$version", "type": "udm.DeploymentPackage", "application": "Applications/vault-app"},
       |{"id": "Applications/vault-app/$version/word", "type": "test-plugin.Secret",
       | "$$externalProperties": {"word": {"key": "$key", "providerId": "Configuration/vault-lookup"}}}""".stripMargin

  /** Deploys the version to the environment over REST, waits for the task to be executed and gives the logs of its steps. */
  private def deploy(version: String, environment: String): String = {
    val prepared = call("GET", s"/deployment/prepare/initial?version=$version&environment=$environment").getContentAsString
    val task = call("POST", "/deployment", call("POST", "/deployment/prepare/deployeds", prepared).getContentAsString).getContentAsString
    assertEquals(204, call("POST", s"/tasks/v2/$task/start").getStatus)
    val engine = bean(classOf[IEngine])
    val end = System.currentTimeMillis() + 20000
    while (engine.retrieve(task).getState != TaskExecutionState.EXECUTED && System.currentTimeMillis() < end) Thread.sleep(20)
    engine.retrieve(task).getSteps.asScala.map(_.getLog).mkString
  }

  @Test def aDeployedPropertyTakesTheValueOfTheVaultAtDeploymentAndAMissingKeyFailsThePreparation(): Unit = {
    val vault = new VaultStandIn("s.t0ken", "role-1", "secret-1").secret("kv", 2, "app/db", java.util.Map.of("password", "vault-pass"))
    try {
      val created = call("POST", "/repository/cis", s"""[
        |{"id": "Configuration/vault", "type": "secrets.hashicorp.vault.Server", "serverAddress": "${vault.url}", "token": "s.t0ken"},
        |{"id": "Configuration/vault-lookup", "type": "secrets.hashicorp.vault.LookupValueProvider", "vaultServer": "Configuration/vault", "secretPaths": ["kv/app/db"]},
        |{"id": "Infrastructure/vault-host", "type": "overthere.LocalHost", "os": "UNIX"},
        |{"id": "Environments/vault-env", "type": "udm.Environment", "members": ["Infrastructure/vault-host"]},
        |{"id": "Applications/vault-app", "type": "udm.Application"}, ${secret("1.0", "password")}, ${secret("2.0", "missing")}]""".stripMargin)
      assertEquals(200, created.getStatus, created.getContentAsString)
      val stored = call("GET", "/repository/ci/Applications/vault-app/1.0/word", accept = "application/xml").getContentAsString
      assertTrue(stored.contains("""<external-properties><property name="word" key="password" providerId="Configuration/vault-lookup"/>""") && !stored.contains("vault-pass"), stored)

      val logs = deploy("Applications/vault-app/1.0", "Environments/vault-env")
      assertTrue(logs.linesIterator.contains("The word is vault-pass"), logs)

      val missing = call("GET", "/deployment/prepare/initial?version=Applications/vault-app/2.0&environment=Environments/vault-env")
      assertEquals(400, missing.getStatus)
      assertTrue(missing.getContentAsString.contains("[Configuration/vault-lookup] has no value for key [missing]"), missing.getContentAsString)
    } finally vault.close()
  }

  @Test def aServersRequiredHomeGivenOnlyByALookupIsSavedAndADeploymentWritesInTheLookedUpHome(): Unit = {
    val home = Files.createTempDirectory("home")
    val vault = new VaultStandIn("s.t0ken", null, null).secret("kv", 2, "app/srv", java.util.Map.of("home", home.toString))
    try {
      val created = call("POST", "/repository/cis", s"""[
        |{"id": "Configuration/home-vault", "type": "secrets.hashicorp.vault.Server", "serverAddress": "${vault.url}", "token": "s.t0ken"},
        |{"id": "Configuration/home-lookup", "type": "secrets.hashicorp.vault.LookupValueProvider", "vaultServer": "Configuration/home-vault", "secretPaths": ["kv/app/srv"]},
        |{"id": "Infrastructure/home-host", "type": "overthere.LocalHost", "os": "UNIX"},
        |{"id": "Infrastructure/home-host/srv", "type": "test-plugin.Server", "host": "Infrastructure/home-host",
        | "$$externalProperties": {"home": {"key": "home", "providerId": "Configuration/home-lookup"}}},
        |{"id": "Environments/home-env", "type": "udm.Environment", "members": ["Infrastructure/home-host/srv"]},
        |{"id": "Applications/home-app", "type": "udm.Application"},
        |{"id": "Applications/home-app/1.0", "type": "udm.DeploymentPackage", "application": "Applications/home-app"},
        |{"id": "Applications/home-app/1.0/hello", "type": "test-plugin.Greeter"}]""".stripMargin)
      assertEquals(200, created.getStatus, created.getContentAsString)
      val logs = deploy("Applications/home-app/1.0", "Environments/home-env")
      assertTrue(Files.exists(home.resolve("note")), logs)
      assertEquals("hello\n", Files.readString(home.resolve("note")))
    } finally vault.close()
  }
}
