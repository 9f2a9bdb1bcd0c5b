/*
 * Describes one Vault key-value secret engine as a configuration item, pairing its path with its
 * KV backend version.
 */
package com.torrotro.deployit.plugins.vault.hashicorp

import com.torrotro.deployit.plugin.api.udm.{Metadata, TypeIcon, Property}
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem

import scala.beans.BeanProperty

@Metadata(
  description = "A secret engine of Hashicorp Vault Server"
)
@TypeIcon("icons/types/mail.SmtpServer.svg")
class SecretEngine extends BaseConfigurationItem{
  @Property(
    label = "Path",
    description = "Path of the Key-Value Secret Engine"
  )
  @BeanProperty
  var path:String = _

  /**
   * Required, and defaults to the VERSIONED constant of KeyValueBackendVersion, so a new engine
   * starts with a version instead of null.
   */
  @Property(
    label = "KV Backend version",
    description = "Key-Value Backend Version of the Hashicorp KV Secret Engine.",
    defaultValue = "VERSIONED",
    required = true
  )
  @BeanProperty
  var kvBackendVersion: KeyValueBackendVersion = _
}
