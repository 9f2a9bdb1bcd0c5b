/*
 * Points both the azure.Cloud authority host and the Key Vault Server vault URL at the
 * KeyVaultStandIn client url. It then checks that a lookup succeeds with the client key registered
 * for client-1 and fails with any other key.
 */
package com.torrotro.deployit.plugin.azure.keyvault

import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import standin.KeyVaultStandIn

import scala.jdk.CollectionConverters._

class KeyVaultLookupTest {

  private def ci[T <: ConfigurationItem](name: String, props: (String, AnyRef)*): T = {
    LocalBooter.boot()
    val item = DescriptorRegistry.getDescriptor(name).newInstance[T](s"Configuration/$name")
    props.foreach { case (k, v) => item.setProperty(k, v) }
    item
  }

  @Test def looksUpWithTheTokenTheLoginGivesTheCredentialAndNotWithAWrongSecret(): Unit = {
    val vault = new KeyVaultStandIn("t0ken", Map("db-password" -> "azure-pass").asJava).client("client-1", "s3cret")
    // Builds a fresh Cloud, Server and provider on each call, so each clientKey is tried with its
    // own credential.
    def lookup(clientKey: String) = {
      val cloud = ci[ConfigurationItem]("azure.Cloud", "tenantId" -> "tenant", "clientId" -> "client-1", "clientKey" -> clientKey, "authorityHost" -> vault.url)
      val server = ci[Server]("secrets.azure.keyvault.Server", "azureCloud" -> cloud, "vaultName" -> "stand-in", "vaultUrl" -> vault.url)
      ci[LookupValueProvider]("secrets.azure.keyvault.LookupValueProvider", "azureKeyvaultServer" -> server)
    }
    try {
      assertEquals("azure-pass", lookup("s3cret").lookup("db-password", true))
      // With a wrong clientKey the lookup is expected to throw; any Exception type passes.
      assertThrows(classOf[Exception], () => lookup("wrong").lookup("db-password", true))
    } finally vault.close()
  }
}
