/*
 * Mutable bean of a user's profile fields, filled and read only through getters and setters; it
 * has just the implicit no-argument constructor, so every field starts null or false.
 */
package com.torrotro.deployit.engine.api.security;

import java.util.Date;

/**
 * The profile part of a user account.
 */
public class UserProfile {

    private String fullName;
    private String email;
    /**
     * Boxed Boolean, so null means "not given" as well as true and false; unboxing it without a
     * null check throws NullPointerException.
     */
    private Boolean loginAllowed;
    private Boolean isInternal;
    /**
     * The Date object is stored and returned as given, not copied, so changing it from outside
     * changes this profile.
     */
    private Date lastActive;
    private String displayUsername;
    /**
     * Primitive, so unlike loginAllowed and isInternal it defaults to false and can never be
     * absent.
     */
    private boolean personalAccessTokenEnabled;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getLoginAllowed() {
        return loginAllowed;
    }

    public void setLoginAllowed(Boolean loginAllowed) {
        this.loginAllowed = loginAllowed;
    }

    public Boolean getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(Boolean isInternal) {
        this.isInternal = isInternal;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }

    public String getDisplayUsername() {
        return displayUsername;
    }

    public void setDisplayUsername(String displayUsername) {
        this.displayUsername = displayUsername;
    }

    public boolean isPersonalAccessTokenEnabled() {
        return personalAccessTokenEnabled;
    }

    public void setPersonalAccessTokenEnabled(boolean personalAccessTokenEnabled) {
        this.personalAccessTokenEnabled = personalAccessTokenEnabled;
    }
}
