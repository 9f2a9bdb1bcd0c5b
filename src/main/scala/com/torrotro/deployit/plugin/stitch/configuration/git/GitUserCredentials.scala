/*
 * Turns credentials from a GitSource, stored XldUserCredentials or a connection-check DTO into one
 * case class, where any missing value is held as null.
 */
package com.torrotro.deployit.plugin.stitch.configuration.git

import com.torrotro.deployit.core.rest.dto.CheckConnectionDTO
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.security.model.XldUserCredentials

case class GitUserCredentials(
  label: String,
  username: String,
  email: String,
  password: String,
  privateKey: String,
  passphrase: String
)

object GitUserCredentials {
  def apply(source: GitSource): GitUserCredentials = {
    // A GitSource carries no email, so email is null, and the label is the source name.
    GitUserCredentials(
      source.getName,
      source.username,
      null,
      source.password,
      source.privateKey,
      source.passphrase
    )
  }

  /**
   * Empty optional password, private key and passphrase become null, in line with the other
   * factories.
   */
  def apply(credentials: XldUserCredentials): GitUserCredentials = {
    GitUserCredentials(
      credentials.label,
      credentials.username,
      credentials.email,
      credentials.password.orNull,
      credentials.privateKey.orNull,
      credentials.passphrase.orNull
    )
  }

  def apply(credentials: CheckConnectionDTO): GitUserCredentials = {
    // The label is the DTO's sourceId, or null when absent.
    GitUserCredentials(
      credentials.sourceId.orNull,
      credentials.username,
      null,
      credentials.password,
      credentials.privateKey,
      credentials.passphrase
    )
  }
}
