/*
 * Replaces Spring's Basic entry point so that a client can opt out of the 401 challenge by sending
 * a request header.
 */
package com.torrotro.deployit.security.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;

// Answers with 403 instead of the default challenge when the header X-HTTP-Auth-Override is set to 'true'
public class BasicAuthenticationEntryPoint extends org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, AuthenticationException e) throws IOException {
        if ("true".equals(httpServletRequest.getHeader("X-HTTP-Auth-Override"))) {
            // The realm header is still sent, but the status is 403 rather than 401 and carries
            // the exception message.
            httpServletResponse.addHeader("WWW-Authenticate", "Basic realm=\"" + getRealmName() + "\"");
            httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        }
        else {
            // Without the header, Spring's default Basic challenge is sent.
            super.commence(httpServletRequest, httpServletResponse, e);
        }
    }
}
