package ai.digital.deploy.sql.model;

/**
 * A user's profile, as returned to the user.
 */
public class UserProfileView {
}
