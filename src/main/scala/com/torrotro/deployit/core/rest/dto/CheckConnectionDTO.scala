/*
 * Groups a repository URL and credential strings into one immutable value.
 */
package com.torrotro.deployit.core.rest.dto

/**
 * sourceId is an Option, so it can be absent; every other field is a plain String.
 */
case class CheckConnectionDTO(sourceId: Option[String],
                              repositoryUrl: String,
                              username: String,
                              password: String,
                              passphrase: String,
                              privateKey: String)
