/*
 * Extends Spring's Basic authentication filter so that a successful login is stored through
 * RememberMe. The plain password is recovered from the Authorization header and combined with the
 * authenticated name, authorities and details. A later request with the same username and password
 * can then be matched by RememberMe.getRemembered.
 */
package com.torrotro.deployit.security.authentication;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class BasicAuthWithRememberMeFilter extends BasicAuthenticationFilter {

    @Override
    protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) throws IOException {
        String header = request.getHeader("Authorization");

        String[] tokens = extractAndDecodeHeader(header, request);
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(authResult.getName(), tokens[1], authResult.getAuthorities());
        authentication.setDetails(authResult.getDetails());

        RememberMe.remember(authentication);
    }

    private String[] extractAndDecodeHeader(String header, HttpServletRequest request) throws IOException {
        // substring(6) drops the six characters of the "Basic " prefix. This runs only after the
        // parent filter has accepted the header.
        byte[] base64Token = header.substring(6).getBytes("UTF-8");
        byte[] decoded;

        try {
            decoded = Base64.decode(base64Token);
        } catch (IllegalArgumentException e) {
            throw new BadCredentialsException("Failed to decode basic authentication token");
        }


        String token = new String(decoded, getCredentialsCharset(request));

        int delim = token.indexOf(":");

        if (delim == -1) {
            throw new BadCredentialsException("Invalid basic authentication token");
        }
        // Splits at the first colon only, so a password may contain colons: "alice:pa:ss" gives
        // "alice" and "pa:ss".
        return new String[]{token.substring(0, delim), token.substring(delim + 1)};
    }

}
