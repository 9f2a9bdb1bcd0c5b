/*
 * Declares a deployable keystore artifact that carries the client certificate and private key for
 * mutual TLS with Conjur. It also holds the optional password and alias needed to open that
 * keystore. Both are plain bean fields that stay null until configured.
 */
package com.torrotro.deployit.plugins.cyberark.conjur

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArtifact
import com.torrotro.deployit.plugin.api.udm.{Metadata, Property}

import scala.beans.BeanProperty

@Metadata(
  root = CONFIGURATION,
  description = "A PKCS12 (.p12, .pfx) or JKS (.jks) keystore containing the client certificate and private key for mTLS authentication with CyberArk Conjur."
)
class ClientKeystore extends BaseDeployableArtifact {

  @Property(
    required = false,
    label = "Keystore Password",
    description = "Password for the keystore file.",
    password = true
  )
  @BeanProperty
  var keystorePassword: String = _

  @Property(
    required = false,
    label = "Key Alias",
    description = "Alias of the private key entry to use. Required only when the keystore contains multiple entries."
  )
  /**
   * Picks which private key entry to use and stays null when unset.
   */
  @BeanProperty
  var alias: String = _

}
