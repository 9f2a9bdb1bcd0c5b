package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.spring.transactional
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.UserService
import com.torrotro.deployit.security.service.UserProfileService
import com.torrotro.deployit.server.api.upgrade.{Upgrade, Version}
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.transaction.PlatformTransactionManager

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
  * <p>This upgrade creates user profiles for all users, within a transaction.</p>
  */
class Deployit1000UserProfileUpgrader(@Autowired xldUserProfileService: UserProfileService,
                                      @Autowired userService: UserService,
                                      @Autowired @Qualifier("mainTransactionManager") transactionManager: PlatformTransactionManager)
  extends Upgrade with Logging {

  override def doUpgrade(): Boolean = doCreateUserProfiles

  override def upgradeVersion(): Version = Version.valueOf("deployit", "10.0.0")

  /**
   * Failures surface as a false result with a logged error instead of propagating out of the
   * upgrade.
   */
  private def doCreateUserProfiles: Boolean = Try(transactional(transactionManager) {
    createProfiles()
    logger.debug("User profiles created.")
  }) match {
    case Success(_) => true
    case Failure(exception: Exception) =>
      logger.error(s"Unable to complete ${this.getClass.getName}.", exception)
      false
  }

  /**
    * For each user present in the system checks whether there is a user profile created.
    * If user profile is not created then creates one for that user.
    */
  private def createProfiles(): Unit = {
    userService.listUsernames().asScala
      .foreach(username => {
        Try(xldUserProfileService.findOne(username)) match {
          case Success(_) =>
          // Only a missing profile triggers creation; an existing profile is left unchanged, so
          // running this again creates nothing new.
          case Failure(_: NotFoundException) => xldUserProfileService.createProfile(username)
          // Any other lookup failure is rethrown so that it aborts the whole transaction rather
          // than skipping the user.
          case Failure(t) => throw t
        }
      })
  }
}
