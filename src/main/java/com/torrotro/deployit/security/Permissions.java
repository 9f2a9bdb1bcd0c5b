package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Access to the authentication of the current thread.
 */
public class Permissions {

    /**
     * The name of the user the current thread runs for, or null when nobody is authenticated.
     */
    public static String getAuthenticatedUserName() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
