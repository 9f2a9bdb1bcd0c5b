package com.torrotro.deployit.plumbing.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * Session based security context repository that does not store the security context for requests
 * using Basic authentication, and invalidates any existing session for them instead.
 */
public class BasicAuthOverridingHttpSessionSecurityContextRepository extends HttpSessionSecurityContextRepository {

    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        // If using basic auth then never update the session. However, make sure it is invalidated
        // as the end user might have been logged in using a session.

        // Web socket upgrade requests are excluded and keep their session.
        if (isBasicAuth(request) && !isWebSocketUpgrading(request)) {
            // Passing false means a session is never created just to be invalidated.
            HttpSession session = request.getSession(false);

            if (session != null) {
                session.invalidate();
            }
        } else {
            super.saveContext(context, request, response);
        }
    }

    /**
     * Any request whose path info starts with "/ws/" counts as a websocket upgrade and keeps its
     * session.
     */
    private boolean isWebSocketUpgrading(HttpServletRequest request) {
        return request.getPathInfo().startsWith("/ws/");
    }

    private boolean isBasicAuth(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");

        // Matches "Basic " anywhere in the header value, not only as the scheme at the start.
        return authorization != null && authorization.contains("Basic ");
    }
}
