package com.torrotro.deployit.security;

/**
 * A repository user as read from the user store.
 */
public class RepoUser implements User {
    private final String username;
    private final boolean admin;

    public RepoUser(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }
}
