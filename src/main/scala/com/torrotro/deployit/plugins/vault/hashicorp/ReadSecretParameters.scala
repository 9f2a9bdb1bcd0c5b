/*
 * Holds the user inputs of a read-secret control task: the secret's path plus an optional KV
 * backend version, key and expected value.
 */
package com.torrotro.deployit.plugins.vault.hashicorp

import com.torrotro.deployit.plugin.api.udm.{Metadata, Parameters, Property}
import com.torrotro.deployit.plugin.api.udm.Property.Size.LARGE

import scala.beans.BeanProperty

@Metadata(description = "Parameters for a Read Secret control task")
class ReadSecretParameters extends Parameters {
  @Property(
    label = "Path to secret",
    description = "A path where the secret key pair is stored in Vault.",
  )
  @BeanProperty
  var pathToSecret: String = _

  /**
   * Not required and with no default, so the field stays null when the user picks no version.
   */
  @Property(
    label = "KV Backend Version",
    description = "A Key-Value Backend version. If not selected, the version from VaultServer will be used, " +
      "if not specified in Vault Server, then version 2 is default.",
    required = false,
  )
  @BeanProperty
  var kvBackendVersion: KeyValueBackendVersion = _

  @Property(
    label = "Key",
    description = "A key to match a value from a secret with expected value.",
    required = false,
  )
  @BeanProperty
  var key: String = _

  /**
   * Marked as a password and given a large input field, so the entered value is masked.
   */
  @Property(
    label = "Expected value",
    description = "The expected value of the secret. Optional: if no value is entered key will be checked for existance only.",
    password = true,
    size = LARGE,
    required = false,
  )
  @BeanProperty
  var expectedValue: String = _
}
