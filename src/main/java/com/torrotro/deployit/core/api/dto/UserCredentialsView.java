package com.torrotro.deployit.core.api.dto;

/**
 * Credentials stored in a user's profile, as returned to the user.
 */
public class UserCredentialsView {
}
