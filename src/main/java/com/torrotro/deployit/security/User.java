package com.torrotro.deployit.security;

/**
 * A user stored in the repository.
 */
public interface User {
    String getUsername();

    boolean isAdmin();
}
