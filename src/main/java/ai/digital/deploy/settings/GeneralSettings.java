package ai.digital.deploy.settings;

/** Server-wide settings: whether users logging in by single sign-on may have personal access tokens. */
public record GeneralSettings(boolean patEnableForSSO) {
}
