/*
 * Carries what a login view needs: the username, the offered login providers and a ViewAs value,
 * all set together by the one constructor and replaceable by setters. No value is checked for
 * null, and the provider list is kept as the reference passed in.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

public class LoginMetadata {

    private String username;
    private List<LoginProvider> loginProviders;
    private ViewAs viewAs;

    public LoginMetadata(String username, List<LoginProvider> loginProviders, ViewAs viewAs) {
        this.username = username;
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
