/*
 * Ensures an "admin" user exists when the repository is initialized for deployit 6.0.0.
 * doInitialize calls doUpgrade, which wraps createAdminUsersIfNeeded in runAsJcrAdmin and turns a
 * thrown exception into a logged false. doInitialize then raises that false as an
 * IllegalStateException. The admin password comes from serverConfiguration.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.upgrade.Deployit600RepositoryAdminIdUpgrade.VERSION
import com.torrotro.deployit.core.upgrade.RunAsJcrAdmin.runAsJcrAdmin
import com.torrotro.deployit.security.{User, UserService}
import com.torrotro.deployit.server.api.upgrade.{RepositoryInitialization, Version}
import com.torrotro.deployit.ServerConfiguration
import grizzled.slf4j.Logging
import javax.jcr.SimpleCredentials
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.env.Environment
import org.springframework.stereotype.Component

import scala.util.{Failure, Success, Try}

/**
 * Creates the admin user in the Jcr repository if it does not exist yet.
 */
@Component
class Deployit600RepositoryAdminIdUpgrade @Autowired()(environment: Environment, serverConfiguration: ServerConfiguration, userService: UserService) extends RepositoryInitialization with Logging {

  def upgradeVersion(): Version = Version.valueOf("deployit", VERSION)

  /**
   * Derived from upgradeVersion, so the component always matches the one in the version.
   */
  override def getComponent(): String = upgradeVersion().getComponent

  override def doInitialize() {
    if (!doUpgrade()) {
      throw new IllegalStateException("Upgrade failed for " + upgradeVersion())
    }
  }

  def doUpgrade(): Boolean = {
    // A non-fatal exception from the admin run, including one from user creation, becomes Failure
    // here, so doUpgrade reports it by returning false.
    Try({
      logger.info("Upgrading repository configuration")
      runAsJcrAdmin(createAdminUsersIfNeeded())
      logger.info("Repository configuration upgraded")
    }) match {
      case Failure(e) =>
        logger.error("Unable to upgrade repository configuration", e)
        false
      case Success(value) =>
        true
    }
  }


  private def createAdminUsersIfNeeded(): User = {
    var adminCredentials = new SimpleCredentials("admin", serverConfiguration.getAdminPassword.toCharArray)
    createUserIfNeeded(adminCredentials)

  }

  private def createUserIfNeeded(credentials: SimpleCredentials): User = {
    val userId: String = credentials.getUserID
    // A successful read means the user exists and is returned unchanged. If read throws, the user
    // is created with the credential's password and then read back. For example, a fresh
    // repository gets "admin" created. A failure in create propagates to doUpgrade.
    Try({
      userService.read(userId)
    }) getOrElse {
      logger.info("Creating '" + userId + "' user.")
      val password: Array[Char] = credentials.getPassword
      userService.create(userId, String.valueOf(password))
      userService.read(userId)
    }
  }

}

object Deployit600RepositoryAdminIdUpgrade {
  val VERSION: String = "6.0.0"
}
