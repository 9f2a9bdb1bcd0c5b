/*
 * Resolves lookup values by reading secrets from the Conjur server attached to the configured
 * policy, under that policy's path. The provider counts as healthy when authentication with that
 * server succeeds.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm._
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.udm.lookup.{LookupValueProvider => DeployitLookupValueProvider}

import scala.beans.BeanProperty

@Metadata(
  root = CONFIGURATION,
  description = "A Cyberark Conjur LookupValueProvider that does lookup values in connected Conjur server."
)
class LookupValueProvider extends BaseConfigurationItem with DeployitLookupValueProvider {

  @Property(
    label = "Conjur policy",
    description = "Cyberark Conjur policy which will be used to lookup the values"
  )
  @BeanProperty
  var conjurPolicy: Policy = _

  /**
   * The password flag is ignored, so every key is read the same way, and a missing secret becomes
   * null.
   */
  override def lookup(key: String, password: Boolean): String = {
    conjurPolicy.conjurServer.readSecretValue(conjurPolicy.path, key).orNull
  }

  override def isHealthy(): Boolean = try {
    conjurPolicy.conjurServer.authenticate()
    true
  } catch {
    // Any exception, including one from a null policy or server, is reported as unhealthy and not
    // rethrown.
    case _: Exception => false
  }
}
