/*
 * Mutable user account sent over REST and bound to XML as the element "user"; JAXB fills it
 * through the no-argument constructor and the setters.
 */
package com.torrotro.deployit.engine.api.security;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user account: name, admin flag, profile, and the passwords sent when creating it or changing
 * its password.
 */
@XmlRootElement(name = "user")
public class User {

    private String username;
    private boolean admin;
    private String password;
    /**
     * Kept apart from password, so one object can carry both the present and the new password of a
     * change.
     */
    private String currentPassword;
    private UserProfile userProfile;

    public User() {
    }

    /**
     * Leaves password and currentPassword null; only their setters fill them, so an account built
     * here carries no password.
     */
    public User(String username, boolean admin, UserProfile userProfile) {
        this.username = username;
        this.admin = admin;
        this.userProfile = userProfile;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }
}
