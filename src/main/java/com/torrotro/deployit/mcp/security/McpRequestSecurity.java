/*
 * Guards MCP requests using the current Spring Security context and maps failures to a code plus a
 * fixed client message. Only invalid-argument errors pass their own text through, so details of
 * other exceptions stay out of responses.
 */
package com.torrotro.deployit.mcp.security;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

public final class McpRequestSecurity {

    public Authentication requirePrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous tokens are rejected explicitly because Spring marks them authenticated, so
        // isAuthenticated alone would let them through.
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            throw new McpUnauthenticatedException();
        }
        return authentication;
    }

    public McpSecurityError translate(Throwable failure) {
        if (failure instanceof McpUnauthenticatedException || failure instanceof AuthenticationException) {
            return new McpSecurityError("UNAUTHENTICATED", "Authentication is required");
        }
        if (failure instanceof AccessDeniedException) {
            return new McpSecurityError("FORBIDDEN", "Access is denied");
        }
        if (failure instanceof McpInvalidArgumentException invalidArgument) {
            return new McpSecurityError("INVALID_ARGUMENT", invalidArgument.clientMessage());
        }
        return new McpSecurityError("INTERNAL_ERROR", "The MCP request could not be completed");
    }

    /**
     * Private, so only requirePrincipal raises it and translate maps it to UNAUTHENTICATED.
     */
    private static final class McpUnauthenticatedException extends RuntimeException {}
}
