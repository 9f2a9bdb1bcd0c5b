/*
 * Resolves lookup keys to Conjur secret values through a configured policy and its server. Health
 * is judged by whether the connector built for that server can supply a resource client.
 */
package com.torrotro.deployit.plugins.cyberark.conjur.lookup

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueProvider
import com.torrotro.deployit.plugin.api.udm.{Metadata, Property}
import com.torrotro.deployit.plugins.cyberark.conjur.{ConjurPolicy, ConjurServerConnector}

import scala.beans.BeanProperty

@Metadata(root = ConfigurationItemRoot.CONFIGURATION,
  description = "A Cyberark Conjur LookupValueProvider that does lookup values in connected Conjur server.")
class ConjurLookupValueProvider extends BaseConfigurationItem with LookupValueProvider {

  @Property(label = "Conjur policy", description = "Cyberark Conjur policy which will be used to lookup the values")
  @BeanProperty
  var conjurPolicy: ConjurPolicy = _

  override def lookup(key: String, password: Boolean): String = {
    // The password flag is ignored, so every key is read the same way, and a missing secret is
    // returned as null.
    conjurPolicy.conjurServer.readSecretValue(conjurPolicy.path, key).orNull
  }

  override def isHealthy(): Boolean = {
    try {
      ConjurServerConnector.operations(conjurPolicy.conjurServer).resourceClient
      true
    }
    catch {
      // Any Exception, including a null pointer from an unset policy or server, is reported as
      // unhealthy instead of being thrown.
      case _: Exception =>
        false
    }
  }

}
