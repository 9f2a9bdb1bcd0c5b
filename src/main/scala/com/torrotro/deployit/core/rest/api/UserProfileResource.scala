/*
 * REST controllers for reading and writing a user's profile and that user's stored credentials.
 * Every public method first calls checkOwnOrEditSecurity. A caller acting on their own username
 * passes freely, and anyone else needs the EDIT_SECURITY permission. Credential records leave only
 * through view, which passes id, label, username, email and the default flag, so password, private
 * key and passphrase are never returned.
 */
package com.torrotro.deployit.core.rest.api

import java.{lang, util}

import com.torrotro.deployit.core.api.dto._
import com.torrotro.deployit.core.api.{XldUserCredentialsService, XldUserProfileService}
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.Permissions
import com.torrotro.deployit.security.model.XldUserCredentials
import com.torrotro.deployit.security.permission.PlatformPermissions
import com.torrotro.deployit.security.service.{UserCredentialsService, UserProfileService}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller

import scala.jdk.CollectionConverters._

/** A profile and its credentials are read and written by their user, or by one who may edit security. */
abstract class OwnProfileResource(profiles: UserProfileService, credentials: UserCredentialsService) extends AbstractSecuredResource {
  protected def checkOwnOrEditSecurity(username: String): Unit =
    if (username != Permissions.getAuthenticatedUserName) checkPermission(PlatformPermissions.EDIT_SECURITY)

  protected def credentialViews(username: String): util.Set[UserCredentialsView] =
    // The LinkedHashSet keeps the order in which findByProfileUsername returns the credentials.
    new util.LinkedHashSet(credentials.findByProfileUsername(username).map(view).asJava)

  protected def view(c: XldUserCredentials) = new UserCredentialsView(c.id, c.label, c.username, c.email, c.isDefault)
}

@Controller
class UserProfileResource(@Autowired profiles: UserProfileService, @Autowired credentials: UserCredentialsService)
  extends OwnProfileResource(profiles, credentials) with XldUserProfileService {

  override def getUserProfile(username: String, retrieveUserCredentials: lang.Boolean): UserProfileView = {
    checkOwnOrEditSecurity(username)
    val profile = profiles.findOne(username)
    // When credentials are not requested, the field is null rather than an empty set.
    new UserProfileView(profile.analyticsEnabled, if (retrieveUserCredentials) credentialViews(username) else null, profile.username)
  }

  /** A user without a profile gets one as a new one starts; only analyticsEnabled is taken from the body. */
  override def createOrUpdateUserProfile(username: String, add: AddUserProfile): Unit = {
    checkOwnOrEditSecurity(username)
    // If the profile is missing, it is created and then read back, so the stored defaults from
    // createProfile are what the update builds on.
    val profile = try profiles.findOne(username) catch { case _: NotFoundException => profiles.createProfile(username); profiles.findOne(username) }
    // A null analyticsEnabled keeps the stored value. For example, a body with null on a profile
    // holding true still saves true.
    profiles.createOrUpdateUserProfile(Option(add.getAnalyticsEnabled).fold(profile)(a => profile.copy(analyticsEnabled = a)))
  }
}

@Controller
class UserCredentialsResource(@Autowired profiles: UserProfileService, @Autowired credentials: UserCredentialsService)
  extends OwnProfileResource(profiles, credentials) with XldUserCredentialsService {

  /**
   * The result of findOne is discarded. The call is made only so that a user without a profile
   * fails here, before any credentials are touched.
   */
  private def checkProfile(username: String): Unit = { checkOwnOrEditSecurity(username); profiles.findOne(username) }

  /**
   * Secrets that are null become None, and a missing id becomes 0L.
   */
  private def model(c: AddUserCredentials) = XldUserCredentials(c.getLabel, c.getUsername, c.getEmail,
    Option(c.getPassword), Option(c.getPrivateKey), Option(c.getPassphrase), Option(c.getId).fold(0L)(_.longValue), c.isDefault)

  override def listUserCredentials(username: String): util.Set[UserCredentialsView] = { checkProfile(username); credentialViews(username) }

  override def getDefaultUserCredentials(username: String): UserCredentialsView = {
    checkProfile(username)
    view(credentials.findDefaultCredentialsByProfileUsername(username))
  }

  override def saveUserCredentials(username: String, c: AddUserCredentials): IdDto[lang.Long] = {
    checkProfile(username)
    // The id is forced to 0, so a new record never takes an id sent by the client.
    new IdDto(credentials.save(username, model(c).copy(id = 0)))
  }

  override def updateUserCredentials(username: String, c: UpdateUserCredentials): IdDto[lang.Long] = {
    checkProfile(username)
    // An update keeps the id from the body, and a missing id arrives as 0.
    new IdDto(credentials.update(username, model(c)))
  }
}
