package com.torrotro.deployit.plumbing.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * Does not store the security context in the session when basic authentication is
 * being used, and invalidates any existing session instead. WebSocket upgrade
 * requests are handled as usual.
 */
public class BasicAuthOverridingHttpSessionSecurityContextRepository extends HttpSessionSecurityContextRepository {
    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        if (isBasicAuth(request) && !isWebSocketUpgrading(request)) {
            // getSession(false) avoids creating a session only to invalidate it; when none exists,
            // the save is still skipped.
            HttpSession session = request.getSession(false);

            if (session != null) {
                session.invalidate();
            }
            return; // don't call super.saveContext()
        }
        super.saveContext(context, request, response);
    }

    private boolean isWebSocketUpgrading(HttpServletRequest request) {
        // Any path info starting with /ws/ counts, without checking an Upgrade header; a null path
        // info never matches.
        return request.getPathInfo() != null && request.getPathInfo().startsWith("/ws/");
    }

    private boolean isBasicAuth(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        // Matches "Basic " anywhere in the header, case-sensitively.
        return authorization != null && authorization.contains("Basic ");
    }
}
