package com.torrotro.deployit.service.externalproperties

import com.torrotro.deployit.WebContextTest
import com.torrotro.deployit.engine.api.execution.TaskExecutionState
import com.torrotro.deployit.engine.tasker.IEngine
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import standin.VaultStandIn

import scala.jdk.CollectionConverters._

/** A deployable's property that points at a Vault lookup, over the server's REST API and SQL repository. */
class ExternalPropertiesTest extends WebContextTest("externalproperties") {

  private def secret(version: String, key: String) =
    s"""{"id": "Applications/vault-app/$version", "type": "udm.DeploymentPackage", "application": "Applications/vault-app"},
       |{"id": "Applications/vault-app/$version/word", "type": "test-plugin.Secret",
       | "$$externalProperties": {"word": {"key": "$key", "providerId": "Configuration/vault-lookup"}}}""".stripMargin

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

      val prepared = call("GET", "/deployment/prepare/initial?version=Applications/vault-app/1.0&environment=Environments/vault-env").getContentAsString
      val task = call("POST", "/deployment", call("POST", "/deployment/prepare/deployeds", prepared).getContentAsString).getContentAsString
      assertEquals(204, call("POST", s"/tasks/v2/$task/start").getStatus)
      val engine = bean(classOf[IEngine])
      val end = System.currentTimeMillis() + 20000
      while (engine.retrieve(task).getState != TaskExecutionState.EXECUTED && System.currentTimeMillis() < end) Thread.sleep(20)
      val logs = engine.retrieve(task).getSteps.asScala.map(_.getLog).mkString
      assertTrue(logs.linesIterator.contains("The word is vault-pass"), logs)

      val missing = call("GET", "/deployment/prepare/initial?version=Applications/vault-app/2.0&environment=Environments/vault-env")
      assertEquals(400, missing.getStatus)
      assertTrue(missing.getContentAsString.contains("[Configuration/vault-lookup] has no value for key [missing]"), missing.getContentAsString)
    } finally vault.close()
  }
}
