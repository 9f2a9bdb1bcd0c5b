package ai.digital.deploy.sql.model;

/**
 * What a user asks for when creating a personal access token.
 */
public class CreatePersonalAccessTokenForm {
}
