/*
 * Builds JGit credential providers from a GitSource, from GitUserCredentials, or from a plain
 * username and password. The first two overloads delegate to the string overload.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.util

import com.torrotro.deployit.plugin.stitch.configuration.git.GitUserCredentials
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import org.eclipse.jgit.transport.{CredentialsProvider, UsernamePasswordCredentialsProvider}

object SourceUtils {

  def getCredentialsProvider(source: GitSource): CredentialsProvider = {
    getCredentialsProvider(source.username, source.password)
  }

  def getCredentialsProvider(username: String, password: String): CredentialsProvider = {
    if (username != null && password != null) {
      new UsernamePasswordCredentialsProvider(username, password)
    } else {
      // If either the username or the password is null, the result is null rather than a provider,
      // so callers must allow for null.
      null
    }
  }

  def getCredentialsProvider(credentials: GitUserCredentials): CredentialsProvider = {
    getCredentialsProvider(credentials.username, credentials.password)
  }

}
