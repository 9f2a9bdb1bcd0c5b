package com.torrotro.deployit.security.model

/** Credentials kept in a user's profile; the secrets are stored encrypted. One of a profile's credentials may be its default. */
case class XldUserCredentials(label: String, username: String, email: String,
                              password: Option[String], privateKey: Option[String], passphrase: Option[String],
                              id: Long = 0, isDefault: Boolean = false)
