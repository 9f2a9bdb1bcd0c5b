/*
 * Carries login details for a user: a username, a list of login providers and an optional viewAs
 * value. It is built either empty, to be filled through setters, or fully through its
 * constructors.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Contract object for metadata on the user.</p>
 */
public class LoginMetadata {

    private String username;
    /**
     * The list starts empty only through the no-arg constructor; the other constructors and the
     * setter store whatever list is passed, null included.
     */
    private List<LoginProvider> loginProviders = new ArrayList<>();
    private ViewAs viewAs;

    public LoginMetadata() {
    }

    public LoginMetadata(String username, List<LoginProvider> loginProviders) {
        this(username, loginProviders, null);
    }

    public LoginMetadata(String username, List<LoginProvider> loginProviders, ViewAs viewAs) {
        this.username = username;
        // The caller's list is kept by reference, so later changes to it show through
        // getLoginProviders.
        this.loginProviders = loginProviders;
        this.viewAs = viewAs;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<LoginProvider> getLoginProviders() {
        return loginProviders;
    }

    public void setLoginProviders(List<LoginProvider> loginProviders) {
        this.loginProviders = loginProviders;
    }

    public ViewAs getViewAs() {
        return viewAs;
    }

    public void setViewAs(ViewAs viewAs) {
        this.viewAs = viewAs;
    }
}
