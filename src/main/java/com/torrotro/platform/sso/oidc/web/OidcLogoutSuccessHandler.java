/*
 * Picks the post-logout redirect by login type. Sessions authenticated through an OAuth2 client
 * token go to a client-initiated OIDC logout handler, built once in the constructor. Every other
 * session goes straight to a fixed default location.
 */
package com.torrotro.platform.sso.oidc.web;

import com.torrotro.deployit.booter.local.utils.Strings;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class OidcLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    private final String defaultLogoutLocation;
    /**
     * Built per instance from the client registrations, and it holds the optional post-logout
     * redirect URI.
     */
    private final CustomOidcClientInitiatedLogoutSuccessHandler logoutSuccessHandler;

    public OidcLogoutSuccessHandler(ClientRegistrationRepository clientRegistrationRepository, String postLogoutRedirectUri, String defaultLogoutLocation) {
        this.logoutSuccessHandler = new CustomOidcClientInitiatedLogoutSuccessHandler(clientRegistrationRepository);
        // A null or empty redirect URI leaves the delegate's own setting untouched.
        if (Strings.isNotEmpty(postLogoutRedirectUri)) {
            this.logoutSuccessHandler.setPostLogoutRedirectUri(postLogoutRedirectUri);
        }
        this.defaultLogoutLocation = defaultLogoutLocation;
    }


    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // A null authentication fails this instanceof test, so it also takes the default redirect.
        if (authentication instanceof OAuth2AuthenticationToken) {
            logoutSuccessHandler.onLogoutSuccess(request, response, authentication);
        } else {
            response.sendRedirect(defaultLogoutLocation);
        }
    }
}
