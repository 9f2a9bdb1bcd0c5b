package ai.digital.deploy.sql.model;

/**
 * The values a user profile is created or updated with.
 */
public class AddUserProfile {
}
