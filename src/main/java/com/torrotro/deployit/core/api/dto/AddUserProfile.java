/*
 * Carries the body of a profile create-or-update request: a username and an analytics flag, with a
 * no-argument constructor plus setters for field-by-field population.
 */
package com.torrotro.deployit.core.api.dto;

public class AddUserProfile {

    private String username;
    /**
     * Boxed, so null is possible besides true and false.
     */
    private Boolean analyticsEnabled;

    public AddUserProfile() {
    }

    public AddUserProfile(String username, Boolean analyticsEnabled) {
        this.username = username;
        this.analyticsEnabled = analyticsEnabled;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(Boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }
}
