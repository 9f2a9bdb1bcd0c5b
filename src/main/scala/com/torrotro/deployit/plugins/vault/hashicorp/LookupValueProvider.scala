/*
 * Looks up values in Vault: lookup tries each secret path in order through the server's operations
 * and returns the first value found, while isHealthy reads the server's health status.
 */
package com.torrotro.deployit.plugins.vault.hashicorp

import com.torrotro.deployit.plugin.api.udm.lookup.{LookupValueProvider => UdmLookupValueProvider}
import com.torrotro.deployit.plugin.api.udm.{Metadata, Property}
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.validation.Regex

import scala.beans.BeanProperty

@Metadata(
  root = CONFIGURATION,
  description = "A Hashicorp Vault LookupValueProvider that does lookup values in connected Hashicorp Vault Server."
)
class LookupValueProvider extends BaseConfigurationItem with UdmLookupValueProvider {

  import scala.jdk.CollectionConverters._

  @Property(
    label = "Vault server",
    description = "Hashicorp Vault Server which will be used to lookup the values"
  )
  @BeanProperty
  var vaultServer: Server = _

  @Property(
    label = "Secret paths",
    description = "A list of secret paths to where key-value pairs are stored."
  )
  /**
   * The pattern needs text on both sides of a slash, so "secret/app" passes and "app" fails.
   */
  @Regex(pattern = ".+/.+", message = "Secret path should contain secret engine eg. secretEngine/secret")
  @BeanProperty
  var secretPaths: java.util.List[String] = _

  override def isHealthy(): Boolean =
    try {
      val health = vaultServer.operations.health
      // Healthy only when the server is initialized, active rather than standby, and unsealed.
      health.isInitialized && !health.isStandby && !health.isSealed
    } catch {
      // Any failure reaching the server, including a null vaultServer, reports unhealthy instead
      // of throwing.
      case _: Exception => false
    }

  override def lookup(key: String, password: Boolean): String = {
    // lazily walks the paths and stops at the first one holding the key
    val value = for {
      path <- secretPaths.asScala.iterator
      secretValue <- vaultServer.operations().readSecretValue(path, key)
    } yield secretValue

    // None from the exhausted iterator becomes null.
    value.nextOption().orNull
  }
}
