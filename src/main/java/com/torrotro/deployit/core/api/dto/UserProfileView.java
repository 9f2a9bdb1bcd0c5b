/*
 * Holds the profile data returned when a profile is read: the username, an analytics flag and a
 * set of credential views. The constructors and setters store each value as given, with no checks.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Set;

public class UserProfileView {

    private Boolean analyticsEnabled;
    /**
     * Boxed Boolean and a Set reference, so either may be null.
     */
    private Set<UserCredentialsView> userCredentials;
    private String username;

    public UserProfileView() {
    }

    public UserProfileView(Boolean analyticsEnabled, Set<UserCredentialsView> userCredentials, String username) {
        this.analyticsEnabled = analyticsEnabled;
        this.userCredentials = userCredentials;
        this.username = username;
    }

    public Boolean getAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(Boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the stored set itself, so a caller that changes it changes this view.
     */
    public Set<UserCredentialsView> getUserCredentials() {
        return userCredentials;
    }

    /**
     * Keeps the caller's set by reference rather than copying it.
     */
    public void setUserCredentials(Set<UserCredentialsView> userCredentials) {
        this.userCredentials = userCredentials;
    }
}
