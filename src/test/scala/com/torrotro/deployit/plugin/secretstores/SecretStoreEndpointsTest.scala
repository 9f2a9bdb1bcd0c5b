/*
 * Posts a batch of CIs to the running server's /repository/cis, wiring Environments/cloud to an
 * AWS Secrets Manager dictionary and an Azure Key Vault dictionary. It then reads
 * /deployment/dictionary for that environment and application and expects values from both stores
 * in the JSON body. The SecretsManagerStandIn and KeyVaultStandIn are created before the request
 * and closed in finally.
 */
package com.torrotro.deployit.plugin.secretstores

import com.torrotro.deployit.WebContextTest
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import standin.{KeyVaultStandIn, SecretsManagerStandIn}

/** The AWS Secrets Manager and Azure Key Vault CIs set to the stand-ins' endpoints, read by the running server. */
class SecretStoreEndpointsTest extends WebContextTest("secretstores") {

  @Test def theDictionariesOfAnEnvironmentReadTheStoresAtTheirEndpoints(): Unit = {
    val aws = new SecretsManagerStandIn("AKIDSTANDIN", java.util.Map.of("app/db", """{"user":"scott"}"""))
    val azure = new KeyVaultStandIn("t0ken", java.util.Map.of("db-password", "azure-pass")).client("client-1", "s3cret")
    try {
      // CIs refer to one another by id, and each referenced CI is listed before the CI that names
      // it: cloud, then server, then dictionary, with both dictionaries before the environment.
      val created = call("POST", "/repository/cis", s"""[
        |{"id": "Infrastructure/aws", "type": "aws.Cloud", "accesskey": "AKIDSTANDIN", "accessSecret": "s3cret"},
        |{"id": "Configuration/aws-sm", "type": "secrets.aws.secretsmanager.Server", "awsCloud": "Infrastructure/aws", "secretName": "app/db",
        | "region": "us-east-1", "endpoint": "${aws.url}"},
        |{"id": "Environments/aws-dict", "type": "secrets.aws.secretsmanager.Dictionary", "awsSecretsManager": "Configuration/aws-sm", "secretNames": ["app/db"]},
        |{"id": "Infrastructure/azure", "type": "azure.Cloud", "tenantId": "tenant", "clientId": "client-1", "clientKey": "s3cret", "authorityHost": "${azure.url}"},
        |{"id": "Configuration/kv", "type": "secrets.azure.keyvault.Server", "azureCloud": "Infrastructure/azure", "vaultName": "stand-in", "vaultUrl": "${azure.url}"},
        |{"id": "Environments/kv-dict", "type": "secrets.azure.keyvault.Dictionary", "azureKeyvaultManager": "Configuration/kv", "secretNames": ["db-password"]},
        |{"id": "Applications/cloud-app", "type": "udm.Application"},
        |{"id": "Environments/cloud", "type": "udm.Environment", "dictionaries": ["Environments/aws-dict", "Environments/kv-dict"]}]""".stripMargin)
      assertEquals(200, created.getStatus, created.getContentAsString)
      // The environment and application ids go as query parameters, and the response resolves the
      // environment's dictionaries.
      val dictionary = call("GET", "/deployment/dictionary?environment=Environments/cloud&application=Applications/cloud-app")
      assertEquals(200, dictionary.getStatus, dictionary.getContentAsString)
      // user comes from the JSON secret app/db flattened into its fields; db-password comes from
      // Key Vault under its secret name.
      assertTrue(dictionary.getContentAsString.contains(""""user":"scott"""") && dictionary.getContentAsString.contains(""""db-password":"azure-pass""""),
        dictionary.getContentAsString)
    } finally {
      aws.close()
      azure.close()
    }
  }
}
