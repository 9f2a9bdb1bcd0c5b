/*
 * Checks where OidcLogoutSuccessHandler sends the browser after logout. A client registration
 * whose provider metadata lists an end-session endpoint is placed in an in-memory repository.
 * Logging out an OAuth2 token from that registration must redirect to the provider, passing the ID
 * token and the resolved post-logout URI. Any other authentication must go to the fixed default
 * location.
 */
package com.torrotro.platform.sso.oidc.web

import java.time.Instant

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.mock.web.{MockHttpServletRequest, MockHttpServletResponse}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.authority.AuthorityUtils.NO_AUTHORITIES
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken
import org.springframework.security.oauth2.client.registration.{ClientRegistration, InMemoryClientRegistrationRepository}
import org.springframework.security.oauth2.core.AuthorizationGrantType
import org.springframework.security.oauth2.core.oidc.OidcIdToken
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser

import scala.jdk.CollectionConverters._

class OidcLogoutTest {
  private val registration = ClientRegistration.withRegistrationId("idp").clientId("deploy")
    .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE).redirectUri("{baseUrl}/login/oauth2/code/idp")
    .authorizationUri("https://idp/auth").tokenUri("https://idp/token")
    .providerConfigurationMetadata(Map[String, AnyRef]("end_session_endpoint" -> "https://idp/logout").asJava).build()
  /**
   * The second argument is the post-logout redirect template; the third is the fallback target.
   */
  private val handler = new OidcLogoutSuccessHandler(new InMemoryClientRegistrationRepository(registration), "{baseUrl}/bye", "/login")

  /**
   * Runs a logout with a mock POST and returns the URL the handler redirected to.
   */
  private def redirectFor(authentication: Authentication) = {
    val response = new MockHttpServletResponse
    handler.onLogoutSuccess(new MockHttpServletRequest("POST", "/logout"), response, authentication)
    response.getRedirectedUrl
  }

  @Test def oidcLoginsLogOutAtTheProviderOthersAtTheDefaultLocation(): Unit = {
    val user = new DefaultOidcUser(NO_AUTHORITIES, new OidcIdToken("id-token", Instant.now, Instant.now.plusSeconds(60), Map[String, AnyRef]("sub" -> "ann").asJava))
    // {baseUrl} resolves from the mock request, which defaults to localhost on port 80, so no port
    // appears; the hint is the user's ID token value.
    assertEquals("https://idp/logout?id_token_hint=id-token&post_logout_redirect_uri=http://localhost/bye",
      redirectFor(new OAuth2AuthenticationToken(user, NO_AUTHORITIES, "idp")))
    // A username/password login has no ID token, so it falls back to the default location.
    assertEquals("/login", redirectFor(new UsernamePasswordAuthenticationToken("admin", "pw")))
  }
}
