/*
 * Resolves GitUserCredentials either from the authenticated user's default entry in the
 * credentials store or from a GitSource. Stored password, private key and passphrase are decrypted
 * through StringUtil with the implicit PasswordEncrypter. getUserOrSourceCredentials prefers the
 * store and falls back to the source. withCredentials reads the store and passes the result to a
 * caller-supplied function.
 */
package com.torrotro.deployit.plugin.stitch.service.util

import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.stitch.configuration.git.GitUserCredentials
import com.torrotro.deployit.plugin.stitch.model.ci.GitSource
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil
import com.torrotro.deployit.plugin.stitch.service.engine.util.StringUtil.isNotNil
import com.torrotro.deployit.security.Permissions.getAuthenticatedUserName
import com.torrotro.deployit.security.service.UserCredentialsService
import com.torrotro.deployit.util.PasswordEncrypter

import scala.util.{Failure, Success, Try}

/**
 * Resolves Git credentials from the user credentials store or from a Git source
 */
object GitCredentialsUtils {
  /**
   * Source credentials carry no email, so null is passed there, and the source name serves as the
   * label.
   */
  private def getSourceCredentials(source: GitSource)(implicit passwordEncrypter: PasswordEncrypter): GitUserCredentials = {
    GitUserCredentials(source.getName,
      source.username,
      null,
      StringUtil.getDecryptedString(source.password),
      StringUtil.getDecryptedString(source.privateKey),
      StringUtil.getDecryptedString(source.passphrase))
  }

  /**
   * @return GitCredentials from the credentials store of the authenticated user if found, otherwise from the source
   */
  def getUserOrSourceCredentials(source: GitSource)(implicit userCredentialsService: UserCredentialsService, passwordEncrypter: PasswordEncrypter): GitUserCredentials = {
    val username = getAuthenticatedUserName()
    // With a nil user name the store is never queried, and the source is used directly.
    if (isNotNil(username)) {
      // Passing true makes a NotFoundException from the store come back as None, so getOrElse
      // falls back to the source; any other failure still propagates.
      getUserCredentials(checkNotFoundException = true)
        .getOrElse(getSourceCredentials(source))
    } else getSourceCredentials(source)
  }

  /**
   * @return GitCredentials read from the credentials store
   */
  def getUserCredentials(checkNotFoundException: Boolean=false)(implicit userCredentialsService: UserCredentialsService, passwordEncrypter: PasswordEncrypter): Option[GitUserCredentials] = {
    val username = getAuthenticatedUserName()
    // The store lookup can throw, so Try captures the failure for the match below to sort.
    Try(userCredentialsService.findDefaultCredentialsByProfileUsername(username)) match {
      // Each absent secret becomes null instead of staying an Option, so callers must check for
      // null.
      case Success(credentials) => Some(GitUserCredentials(credentials.label,
        credentials.username,
        credentials.email,
        credentials.password.map(StringUtil.getDecryptedString).orNull,
        credentials.privateKey.map(StringUtil.getDecryptedString).orNull,
        credentials.passphrase.map(StringUtil.getDecryptedString).orNull))
      case Failure(e) => e match {
        // None is returned only for NotFoundException and only when the flag is set; with the
        // default false, every failure, including not-found, is rethrown.
        case _: NotFoundException if checkNotFoundException => None
        case t: Throwable => throw t
      }
    }
  }

  /**
   * The lookup runs with the default flag, so a failure from the store is thrown to the caller and
   * func is not called.
   */
  def withCredentials[A](func: (GitUserCredentials => A))(implicit userCredentialsService: UserCredentialsService, passwordEncrypter: PasswordEncrypter): A = {
    func(getUserCredentials().getOrElse(
      throw new NotFoundException(
        "Problem retrieving user profile credentials - check your settings")))
  }
}
