/*
 * Resolves lookup keys by reading the secret with the same name from the Key Vault reached through
 * the configured Server.
 */
package com.torrotro.deployit.plugin.azure.keyvault

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.plugin.api.udm.lookup.{LookupValueProvider => ApiLookupValueProvider}
import com.torrotro.deployit.plugin.api.udm.{Metadata, Property}
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem

import scala.beans.BeanProperty
@Metadata(
  description = "An Azure KeyVault LookupValueProvider that does lookup values in connected Azure Server.",
  root = ConfigurationItemRoot.CONFIGURATION
)
class LookupValueProvider extends BaseConfigurationItem with ApiLookupValueProvider {

  @Property(label="Azure Keyvault Server" ,description="")
  @BeanProperty
  var azureKeyvaultServer: Server = _

  /**
   * The password flag is ignored, so every lookup, secret or not, returns the vault's current
   * value for the key.
   */
  override def lookup(key: String, password: Boolean): String = {
    azureKeyvaultServer.operations.readSecretValue(key)
  }
}
