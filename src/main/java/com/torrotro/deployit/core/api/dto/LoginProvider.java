/*
 * Describes one login option as a name, a login URL, a logout URL and a flag for whether the URL
 * is local; all four are fixed at construction and exposed only through getters.
 */
package com.torrotro.deployit.core.api.dto;

public class LoginProvider {

    private final String name;
    private final String loginUrl;
    private final String logoutUrl;
    private final boolean isLocalUrl;

    public LoginProvider(String name, String loginUrl, String logoutUrl, boolean isLocalUrl) {
        this.name = name;
        this.loginUrl = loginUrl;
        this.logoutUrl = logoutUrl;
        this.isLocalUrl = isLocalUrl;
    }

    public String getName() {
        return name;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public boolean isLocalUrl() {
        return isLocalUrl;
    }

    /**
     * The isLocalUrl flag is left out of the text.
     */
    @Override
    public String toString() {
        return "LoginProvider{" +
                "name='" + name + '\'' +
                ", loginUrl='" + loginUrl + '\'' +
                ", logoutUrl='" + logoutUrl + '\'' +
                '}';
    }
}
