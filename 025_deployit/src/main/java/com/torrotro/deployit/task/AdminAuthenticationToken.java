package com.torrotro.deployit.task;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Authentication token that only contains the admin username and doesn't carry any authorities.
 */
public class AdminAuthenticationToken extends AbstractAuthenticationToken {
    public static final String ADMIN = "admin";

    public AdminAuthenticationToken(){
        // A null authority collection leaves the token with no granted authorities.
        super((Collection) null);
        setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        // The same admin name serves as both principal and credentials.
        return ADMIN;
    }

    @Override
    public Object getPrincipal() {
        return ADMIN;
    }
}
