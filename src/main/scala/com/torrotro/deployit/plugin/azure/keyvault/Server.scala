/*
 * Holds the vault connection settings and turns them into a lazily built secret client. Each
 * Server creates its operations provider once, on first use, wrapping an AzureKeyvaultClient
 * obtained from AzureKeyvaultConnector. The provider's client field is transient, so after
 * deserialization readSecretValue rebuilds it from the Server. AzureKeyvaultClient builds its
 * SecretClient only when it is first used, choosing service-principal or user credentials from the
 * azureCloud properties.
 */
package com.torrotro.deployit.plugin.azure.keyvault

import com.azure.security.keyvault.secrets.SecretClient
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.plugin.api.udm.{Metadata, Property, TypeIcon}
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.azure.MarkerAzureContainer
import grizzled.slf4j.Logger

import java.util
import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._
@Metadata(description = "A connection to Azure KeyVault Server", root = ConfigurationItemRoot.CONFIGURATION)
@TypeIcon(value = "icons/types/lock.svg")
class Server extends BaseConfigurationItem {

  @Property(asContainment = false, description = "Azure Cloud connection configuration", required = true)
  @BeanProperty
  var azureCloud: MarkerAzureContainer = _

  @Property(description = "Name of the Vault.", required = true)
  @BeanProperty
  var vaultName: String = _

  @Property(description = "URL of the Vault; empty for https://<vault name>.vault.azure.net", required = false)
  @BeanProperty
  var vaultUrl: String = _

  /**
   * Lazy so that no client is created until a secret is first read; later reads on the same Server
   * reuse this provider.
   */
  private[azure] lazy val operations = new AwsKeyvaultOperationsProvider(this, AzureKeyvaultConnector.operations(this))

  private[azure] def getEntries(secretNames : java.util.List[String]): util.Map[String,String] = {
    val hashMapValue = new util.HashMap[String,String]()
    // Reads run one after another, one vault call per name. A duplicate name is fetched again and
    // overwrites the same key, and an empty list yields an empty map.
    secretNames.asScala.foreach(secretName => hashMapValue.put(secretName, this.operations.readSecretValue(secretName)))
    hashMapValue
  }
}

class AwsKeyvaultOperationsProvider(azureKeyVaultManager: Server, @transient var client: AzureKeyvaultClient) extends Serializable {

  @transient lazy private val logger = Logger(getClass)

  private[azure] def readSecretValue(secretKey : String) : String = {
    // A null client occurs after deserialization because the field is transient, so it is rebuilt
    // here before use.
    if (client == null) client = AzureKeyvaultConnector.operations(azureKeyVaultManager)
    client.secretClient.getSecret(secretKey).getValue
  }
}

case class AzureKeyvaultClient(ci: Server) {
  // Service principal credentials when that auth method is configured, user credentials otherwise
  lazy val secretClient: SecretClient = {
    val authType = "directory-application-and-service-principal";
    // The null check runs first, so a missing authMethod falls through to the user-credential
    // branch instead of calling equals on null.
    if(ci.azureCloud.getProperty[String]("authMethod")!=null && ci.azureCloud.getProperty[String]("authMethod").equals(authType)){
      new KeyVaultHelper(
        ci.azureCloud.getProperty[String]("tenantId"),
        ci.azureCloud.getProperty[String]("clientId"),
        ci.azureCloud.getProperty[String]("clientKey"),
        ci.azureCloud.getProperty[String]("subscriptionId"),
        ci.azureCloud.getProperty[String]("proxyHost"),
        ci.azureCloud.getProperty[String]("proxyProtocol"),
        ci.azureCloud.getProperty[String]("proxyPort"),
        ci.azureCloud.getProperty[String]("proxyUser"),
        ci.azureCloud.getProperty[String]("proxyPassword")
      ).withEndpoints(ci.vaultUrl, ci.azureCloud.getProperty[String]("authorityHost")).getClient(ci.vaultName)
    } else {
      new KeyVaultHelper(
        ci.azureCloud.getProperty[String]("userName"),
        ci.azureCloud.getProperty[String]("userPassword"),
        ci.azureCloud.getProperty[String]("subscriptionId"),
        ci.azureCloud.getProperty[String]("proxyHost"),
        ci.azureCloud.getProperty[String]("proxyProtocol"),
        ci.azureCloud.getProperty[String]("proxyPort"),
        ci.azureCloud.getProperty[String]("proxyUser"),
        ci.azureCloud.getProperty[String]("proxyPassword")
      ).withEndpoints(ci.vaultUrl, ci.azureCloud.getProperty[String]("authorityHost")).getClient(ci.vaultName)
    }
  }
}

/**
 * Builds a new wrapper on every call and caches nothing itself; reuse comes from Server.operations
 * and the wrapper's lazy secretClient.
 */
object AzureKeyvaultConnector {
  def operations(azureKeyVaultManager: Server): AzureKeyvaultClient = {
    AzureKeyvaultClient(azureKeyVaultManager)
  }
}
