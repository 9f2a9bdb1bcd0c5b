package com.torrotro.deployit.task;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Unauthenticated token that uses the admin user name as both principal and credentials.
 */
public class AdminAuthenticationToken extends AbstractAuthenticationToken {

    public static final String ADMIN = "admin";

    public AdminAuthenticationToken() {
        // Passing null gives the token no granted authorities.
        super(null);
        // Stays unauthenticated, so the credentials must still be checked before the token grants
        // access.
        setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        return ADMIN;
    }

    @Override
    public Object getPrincipal() {
        return ADMIN;
    }
}
