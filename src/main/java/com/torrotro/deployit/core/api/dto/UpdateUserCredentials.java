package com.torrotro.deployit.core.api.dto;

/**
 * New values for credentials stored in a user's profile.
 */
public class UpdateUserCredentials {
}
