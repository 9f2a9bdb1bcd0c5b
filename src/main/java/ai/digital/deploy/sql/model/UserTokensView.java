package ai.digital.deploy.sql.model;

/**
 * A page of personal access tokens.
 */
public class UserTokensView {
}
