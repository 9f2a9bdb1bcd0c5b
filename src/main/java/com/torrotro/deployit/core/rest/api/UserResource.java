/*
 * Exposes user administration over REST: creating, reading, listing, updating and deleting users
 * and changing passwords, each guarded by a security permission check from the secured base
 * resource. Credentials live in the user store behind userService, while full name, email, login
 * flag and internal/external status live in a separate profile store; create and updateUser write
 * to both and read the result back. Stored profiles become API profiles through getUserProfile,
 * which also needs the current general settings. Each mutating operation publishes a user event
 * after its writes, and operations that remove or block access also delete the user's live
 * sessions and remember-me tokens.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.settings.GeneralSettings;

import com.torrotro.deployit.core.rest.api.support.PaginationSupport;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.core.service.GeneralSettingsService;
import com.torrotro.deployit.engine.api.DeployUserService;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.User;
import com.torrotro.deployit.engine.api.security.UserProfile;
import com.torrotro.deployit.engine.spi.event.UserCreatedEvent;
import com.torrotro.deployit.engine.spi.event.UserDeletedEvent;
import com.torrotro.deployit.engine.spi.event.UserPasswordChangedEvent;
import com.torrotro.deployit.engine.spi.event.UserUpdateEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.RepoUser;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;
import com.torrotro.deployit.security.model.XldUserProfile;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.security.principaldata.PrincipalDataProvider;
import com.torrotro.deployit.security.principaldata.UserData;
import com.torrotro.deployit.security.service.UserGroupService;
import com.torrotro.deployit.security.service.UserProfileService;
import com.torrotro.deployit.security.validator.UserValidator;
import com.torrotro.xlplatform.security.dto.PasswordValidationResult;

import javax.ws.rs.core.Context;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jboss.resteasy.spi.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.session.SessionRepository;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

import scala.collection.immutable.HashSet;
import scala.collection.immutable.Set;

@Controller
public class UserResource extends AbstractSecuredResource implements DeployUserService {

    /**
     * Injected per request by JAX-RS; only the two list operations use it, to attach the
     * total-count header.
     */
    @Context
    private HttpResponse response;

    @Autowired
    UserService userService;

    @Autowired
    UserProfileService userProfileService;

    @Autowired
    UserValidator userValidator;

    @Autowired
    SessionRegistry sessionRegistry;

    @Autowired
    SessionRepository sessionRepository;

    @Autowired
    PrincipalDataProvider principalDataProvider;

    @Autowired
    PersistentTokenRepository persistentTokenRepository;

    @Autowired
    UserGroupService userGroupService;

    @Autowired
    GeneralSettingsService generalSettingsService;

    /**
     * Validation and the profile-existence check run before any write, so a rejected request
     * leaves both stores untouched. After writing, both stores are read back, so the returned User
     * carries the stored username, admin flag and profile rather than the request's values.
     */
    @Override
    public User create(String username, User user) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        sanityCheckUser(username, user);
        userValidator.check(user);
        validateUserProfile(user);

        // Runs before userService.create, so a name that already has a profile fails with
        // UserAlreadyExistsException instead of creating a credential entry without a new profile.
        checkNoUserProfileAlreadyExists(username);

        logger.debug("Creating user and UserProfile {}", username);
        userService.create(username, user.getPassword());
        // The new profile is always internal and login-allowed, whatever the request's profile
        // says about those flags.
        XldUserProfile userProfile = getXldUserProfile(user);
        userProfileService.createOrUpdateUserProfile(userProfile);

        com.torrotro.deployit.security.User u = userService.read(username);
        logger.debug("Created user {}", u.getUsername());
        XldUserProfile profile = userProfileService.findOne(userProfile.username());
        logger.debug("Created userProfile {}", profile.username());

        GeneralSettings generalSettings = generalSettingsService.getGeneralSettings();
        com.torrotro.deployit.engine.api.security.UserProfile up = getUserProfile(profile, generalSettings);

        EventBusHolder.publish(new UserCreatedEvent(username));
        return new User(u.getUsername(), u.isAdmin(), up);
    }

    /**
     * A null profile or a null or empty field skips that field's checks, so an email of "" is
     * accepted unchecked. A non-empty email is checked for length first and then for format.
     */
    private void validateUserProfile(User user) {
        if (user.getUserProfile() != null && user.getUserProfile().getFullName() != null && !user.getUserProfile().getFullName().isEmpty()) {
            userValidator.checkMaxLength(user.getUserProfile().getFullName(), "fullname");
        }
        if (user.getUserProfile() != null && user.getUserProfile().getEmail() != null && !user.getUserProfile().getEmail().isEmpty()) {
            userValidator.checkMaxLength(user.getUserProfile().getEmail(), "email");
            userValidator.checkIsValidEmail(user.getUserProfile().getEmail());
        }
    }

    /**
     * Existence is decided by the profile store, not the user store, so a user without a profile
     * is reported as not found.
     */
    @Override
    public User read(String username) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        logger.debug("Read userProfile {}", username);
        XldUserProfile profile = userProfileService.findOne(username);

        if (profile == null) {
            throw new NotFoundException("User {} does not exist", new Object[]{username});
        }

        GeneralSettings generalSettings = generalSettingsService.getGeneralSettings();
        com.torrotro.deployit.engine.api.security.UserProfile up = getUserProfile(profile, generalSettings);

        logger.debug("Read user {}", username);

        // Internal users come from the user store, external ones are represented by their profile only
        Object o;
        if (profile.isInternal()) {
            o = userService.read(username);
        } else {
            o = new RepoUser(profile.username(), Objects.equals(profile.username(), XL_ADMIN));
        }

        return new User(((com.torrotro.deployit.security.User) o).getUsername(),
                ((com.torrotro.deployit.security.User) o).isAdmin(), up);
    }

    @Override
    public List<String> listUserNames(String username, Paging paging, Ordering order) {
        checkPermissions(new Permission[]{PlatformPermissions.EDIT_SECURITY, PlatformPermissions.VIEW_SECURITY});
        List<String> usernames = userService.listUsernames(username, paging, order);
        // The count uses the same username filter as the listing, so the header holds the total
        // number of matches, not the size of the returned page.
        PaginationSupport.addTotalCountHeader(userService.countUsers(username), response);
        return usernames;
    }

    /**
     * When callers change their own password, the current password is required and passed on for
     * verification. When an editor resets someone else's password, no current password is needed,
     * and that user's sessions and tokens are dropped.
     */
    @Override
    public void modifyPassword(String username, User user) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        sanityCheckUser(username, user);
        userValidator.checkPassword(user);

        Authentication authentication = Permissions.getAuthentication();
        if (username.equals(authentication.getName())) {
            // Whitespace-only input such as "  " is rejected the same way as a missing value.
            if (user.getCurrentPassword() == null || user.getCurrentPassword().trim().isEmpty()) {
                throw new IllegalArgumentException("Current password is mandatory ");
            }
            userService.modifyPassword(username, user.getPassword(), user.getCurrentPassword());
        } else {
            userService.modifyPassword(username, user.getPassword());
            expireUserSession(username);
        }
        EventBusHolder.publish(new UserPasswordChangedEvent(username));
    }

    /**
     * Returns the validator's results instead of throwing; a null password is validated as "".
     */
    public List<PasswordValidationResult> validatePassword(User user) {
        String password = (user.getPassword() == null ? "" : user.getPassword());
        return userValidator.validatePassword(password);
    }

    /**
     * The user is removed from the store first, then their sessions and tokens, then their group
     * memberships, and only after that is the deletion event published.
     */
    @Override
    public void delete(String username) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        userService.delete(username);
        expireUserSession(username);

        logger.debug("Deleted user {}, updating group memberships for user {}", username, username);
        // Passing an empty set leaves the user in no groups.
        userGroupService.updateGroupsMembershipForUser(username, new HashSet<>());
        EventBusHolder.publish(new UserDeletedEvent(username));
    }

    @Override
    public void updateUser(String username, User user) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        sanityCheckUser(username, user);
        // The profile must exist before anything is validated or written.
        XldUserProfile profile = userProfileService.findOne(username);
        if (profile == null) {
            throw new NotFoundException("User {} does not exist", new Object[]{username});
        }

        validateUserProfile(user);
        // Username, analytics flag, lastActive, internal flag and display name are kept from the
        // stored profile. Full name and email come from the request, so leaving them out clears
        // them to null. The login flag comes from the request only when it sends a profile;
        // otherwise the stored value is kept.
        XldUserProfile updatedProfile = new XldUserProfile(profile.username(), profile.analyticsEnabled(), new HashSet<>(), user.getUserProfile() != null && user.getUserProfile().getFullName() != null ? user.getUserProfile().getFullName() : null, user.getUserProfile() != null && user.getUserProfile().getEmail() != null ? user.getUserProfile().getEmail() : null, user.getUserProfile() != null ? user.getUserProfile().getLoginAllowed() : profile.loginAllowed(), profile.lastActive(), profile.isInternal(), profile.displayUsername());
        userProfileService.createOrUpdateUserProfile(updatedProfile);

        // The profile is re-read so the stored login flag can be compared. Sessions are dropped
        // only on a change from allowed to not allowed.
        XldUserProfile modifiedProfile = userProfileService.findOne(username);
        if (profile.loginAllowed() && !modifiedProfile.loginAllowed()) {
            expireUserSession(username);
        }

        // The password changes only for a non-empty password on a profile the request marks
        // internal (the stored profile when the request has none). modifyPassword repeats the
        // permission and username checks and applies the current-password rule for self-edits.
        if (user.getPassword() != null && !user.getPassword().isEmpty() && (user.getUserProfile() != null ? user.getUserProfile().getIsInternal() : profile.isInternal())) {
            modifyPassword(username, user);
        }
        EventBusHolder.publish(new UserUpdateEvent(username));
    }

    @Override
    public List<User> listAllUserProfiles(String username, String fullName, String email, Paging paging, Ordering order) {
        checkPermissions(new Permission[]{PlatformPermissions.EDIT_SECURITY, PlatformPermissions.VIEW_SECURITY});
        List<XldUserProfile> xldUserProfiles = userProfileService.listAllUserProfiles(username, fullName, email, paging, order);
        GeneralSettings generalSettings = generalSettingsService.getGeneralSettings();

        List<User> usersList = xldUserProfiles.stream()
                .map(xldUserProfile -> {
                    com.torrotro.deployit.engine.api.security.UserProfile up = getUserProfile(xldUserProfile, generalSettings);
                    return new User(xldUserProfile.username(), false, up);
                })
                .toList();
        PaginationSupport.addTotalCountHeader(userProfileService.countUsers(username, fullName, email), response);
        return usersList;
    }

    /**
     * The false argument leaves out sessions already marked expired. Each live session is deleted
     * from the session store by id, and the persistent remember-me tokens are removed too, so that
     * the user cannot sign back in automatically with a remember-me cookie.
     */
    private void expireUserSession(String username) {
        for (SessionInformation information : sessionRegistry.getAllSessions(username, false)) {
            sessionRepository.deleteById(information.getSessionId());
        }
        persistentTokenRepository.removeUserTokens(username);
    }

    /**
     * The body's username must be non-blank and exactly equal to the path username. The comparison
     * is case-sensitive and untrimmed, so "alice" in the path and "Alice" in the body is rejected.
     */
    private static void sanityCheckUser(String username, User user) {
        if (user.getUsername() == null || user.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("User name cannot be empty");
        }
        if (!user.getUsername().equals(username)) {
            throw new IllegalArgumentException("Username in URL is " + username + " but username in POST data is " + user.getUsername());
        }
    }

    /**
     * These package-private setters let code in the same package replace the injected
     * collaborators.
     */
    void setUserService(UserService userService) {
        this.userService = userService;
    }

    void setUserValidator(UserValidator userValidator) {
        this.userValidator = userValidator;
    }

    void setPrincipalDataProvider(PrincipalDataProvider principalDataProvider) {
        this.principalDataProvider = principalDataProvider;
    }

    void setGeneralSettingsService(GeneralSettingsService generalSettingsService) {
        this.generalSettingsService = generalSettingsService;
    }

    void setUserProfileService(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    void setUserGroupService(UserGroupService userGroupService) {
        this.userGroupService = userGroupService;
    }

    void setSessionRegistry(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    void setPersistentTokenRepository(PersistentTokenRepository persistentTokenRepository) {
        this.persistentTokenRepository = persistentTokenRepository;
    }

    private static final Logger logger = LoggerFactory.getLogger(UserResource.class);
    private static final String XL_ADMIN = "admin";

    /**
     * Personal access tokens are reported as enabled when the settings allow them for SSO, when
     * the profile is internal, or when the principal data provider finds the user. A null UserData
     * counts as not found, and the provider is only queried when the first two conditions are
     * false. A null profile yields a null API profile.
     */
    private UserProfile getUserProfile(XldUserProfile profile, GeneralSettings generalSettings) {
        if (profile != null) {
            boolean personalAccessTokenEnabled = generalSettings.patEnableForSSO() || profile.isInternal() || Optional.ofNullable(principalDataProvider.getUserData(profile.username())).map(UserData::isFound).orElse(false);
            UserProfile userProfile = new UserProfile();
            userProfile.setEmail(profile.email() != null ? profile.email() : null);
            userProfile.setFullName(profile.fullName() != null ? profile.fullName() : null);
            userProfile.setIsInternal(profile.isInternal());
            userProfile.setLoginAllowed(profile.loginAllowed());
            userProfile.setLastActive(profile.lastActive());
            userProfile.setDisplayUsername(profile.displayUsername());
            userProfile.setPersonalAccessTokenEnabled(personalAccessTokenEnabled);
            return userProfile;
        } else return null;
    }

    /**
     * StringUtils.hasText turns null, empty and whitespace-only names and emails into null. The
     * profile is created with the analytics and login flags on, no lastActive, internal set, and
     * the display name equal to the username.
     */
    private static XldUserProfile getXldUserProfile(User user) {
        XldUserProfile userProfile = new XldUserProfile(user.getUsername(),
                true,
                new HashSet<>(),
                (user.getUserProfile() != null && StringUtils.hasText(user.getUserProfile().getFullName())) ? user.getUserProfile().getFullName() : null,
                (user.getUserProfile() != null && StringUtils.hasText(user.getUserProfile().getEmail())) ? user.getUserProfile().getEmail() : null,
                true,
                null,
                true,
                user.getUsername()
        );
        return userProfile;
    }

    /**
     * A NotFoundException from the lookup is treated like a null result, meaning the name is free.
     * Only an existing profile raises UserAlreadyExistsException, which passes through because the
     * catch does not cover it.
     */
    private void checkNoUserProfileAlreadyExists(String username) {
        try {
            boolean userProfileExists = userProfileService.findOne(username) != null;
            if (userProfileExists) {
                throw new UserAlreadyExistsException(username);
            }
        } catch (NotFoundException nof) {
            logger.debug("User {} does not exist", username);
        }
    }

}
