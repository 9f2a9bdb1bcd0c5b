package com.torrotro.deployit.security.model

/** Credentials kept in a user's profile; the secrets are stored encrypted. */
case class XldUserCredentials(label: String, username: String, email: String,
                              password: Option[String], privateKey: Option[String], passphrase: Option[String])
