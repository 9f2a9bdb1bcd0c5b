package com.torrotro.deployit.core.api.dto;

/**
 * Credentials a user adds to their profile.
 */
public class AddUserCredentials {
}
