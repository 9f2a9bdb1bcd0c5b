/*
 * Decides where the browser goes after logout. For an OIDC login, it looks up the client
 * registration by the token's registration id and reads end_session_endpoint from the provider
 * metadata. If that entry is present, it returns the endpoint URL with the ID token and, when
 * configured, an expanded post-logout redirect URI as query parameters. Every other case returns
 * the inherited default target URL. The redirect template is mutable state set after construction
 * and read on each logout.
 */
package com.torrotro.platform.sso.oidc.web;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * OIDC client-initiated logout: an OIDC login is sent to its provider's end_session_endpoint with
 * the ID token as id_token_hint and, when set, the post-logout redirect URI, in which {baseUrl}
 * stands for the application's URL. Other logins, and providers without that endpoint, get the
 * default target URL.
 */
public class CustomOidcClientInitiatedLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    private final ClientRegistrationRepository clientRegistrationRepository;
    /**
     * Null means no post_logout_redirect_uri parameter is added; the value may contain a {baseUrl}
     * placeholder.
     */
    private String postLogoutRedirectUri;

    public CustomOidcClientInitiatedLogoutSuccessHandler(ClientRegistrationRepository clientRegistrationRepository) {
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    public void setPostLogoutRedirectUri(String postLogoutRedirectUri) {
        this.postLogoutRedirectUri = postLogoutRedirectUri;
    }

    @Override
    protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // Both checks are needed: the token type supplies the registration id, and the principal
        // type supplies the ID token.
        if (authentication instanceof OAuth2AuthenticationToken && authentication.getPrincipal() instanceof OidcUser) {
            ClientRegistration registration = clientRegistrationRepository.findByRegistrationId(
                    ((OAuth2AuthenticationToken) authentication).getAuthorizedClientRegistrationId());
            // An unknown registration and a missing metadata entry both end as null, which leads
            // to the default target URL.
            Object endSession = registration == null ? null
                    : registration.getProviderDetails().getConfigurationMetadata().get("end_session_endpoint");
            if (endSession != null) {
                UriComponentsBuilder builder = UriComponentsBuilder.fromUri(URI.create(endSession.toString()))
                        .queryParam("id_token_hint", ((OidcUser) authentication.getPrincipal()).getIdToken().getTokenValue());
                if (postLogoutRedirectUri != null) {
                    String baseUrl = UriComponentsBuilder.fromHttpUrl(UrlUtils.buildFullRequestUrl(request))
                            .replacePath(request.getContextPath()).replaceQuery(null).fragment(null).toUriString();
                    // The template is expanded here so that the resolved URL, not a literal
                    // {baseUrl}, goes into the query; a template without the placeholder passes
                    // through unchanged.
                    builder.queryParam("post_logout_redirect_uri", UriComponentsBuilder.fromUriString(postLogoutRedirectUri)
                            .buildAndExpand(Collections.singletonMap("baseUrl", baseUrl)).toUriString());
                }
                return builder.encode(StandardCharsets.UTF_8).build().toUriString();
            }
        }
        // Reached for non-OIDC logins, unknown registrations and providers whose metadata has no
        // end_session_endpoint.
        return super.determineTargetUrl(request, response);
    }
}
