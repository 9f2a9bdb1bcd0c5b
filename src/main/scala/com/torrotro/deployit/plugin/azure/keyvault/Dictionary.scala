/*
 * Exposes Azure Key Vault secrets as a dictionary. Single-key reads go straight to the referenced
 * Server's operations provider. The full entry map is built by the Server from the configured
 * secret names.
 */
package com.torrotro.deployit.plugin.azure.keyvault

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot

import java.util
import com.torrotro.deployit.plugin.api.udm.{AbstractDictionary, Metadata, Property, TypeIcon}

import scala.beans.BeanProperty

@Metadata(
  description = "An Azure Keyvault Secrets Manager Dictionary which contains variable IDs in which secrets are stored.",
  root = ConfigurationItemRoot.ENVIRONMENTS
)
@TypeIcon(value = "icons/types/udm.Dictionary.svg")
class Dictionary extends AbstractDictionary {
  @Property(label="Azure Keyvault Manager" ,description="")
  @BeanProperty
  var azureKeyvaultManager : Server = _

  @Property(label="Secret Names" ,description="A list of secret names in which key-value pairs are stored.")
  @BeanProperty
  var secretNames: java.util.List[String] = _

  override def getValue(secretKey: String): String = {
    azureKeyvaultManager.operations.readSecretValue(secretKey)
  }

  /**
   * Keys of the returned map are exactly the names in secretNames, and each value is fetched from
   * the vault with one call per name.
   */
  override def getEntries(): util.Map[String, String] = {
    azureKeyvaultManager.getEntries(secretNames)
  }
}
