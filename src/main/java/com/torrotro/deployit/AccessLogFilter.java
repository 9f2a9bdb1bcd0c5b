/*
 * Times each request through the rest of the filter chain and then writes one debug line with the
 * elapsed milliseconds, status, client IP, user name, method, URL and User-Agent. Method and URL
 * are read before the chain runs, while user, IP, agent and status are read after it returns. If
 * the chain throws, the exception propagates and nothing is logged.
 */
package com.torrotro.deployit;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.UrlUtils;

public class AccessLogFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(AccessLogFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        String method = servletRequest.getMethod();
        String url = UrlUtils.buildRequestUrl(servletRequest);
        // Wall-clock time, so the measured interval covers everything downstream, including
        // servlet handling.
        long startMs = System.currentTimeMillis();
        chain.doFilter(request, response);
        String username = getUsername(servletRequest);
        String ip = getRequesterIP(servletRequest);
        String ua = getRequestUserAgent(servletRequest);
        String status = getStatus(response);
        long endMs = System.currentTimeMillis();
        // The %6d pads the duration to six characters, so 42 ms prints as "    42ms"; a missing
        // User-Agent header prints as "null".
        logger.debug(String.format("%6dms %s - %s - %s \"%s %s\" - %s", endMs - startMs, status, ip, username, method, url, ua));
    }

    private String getRequestUserAgent(HttpServletRequest servletRequest) {
        return servletRequest.getHeader("User-Agent");
    }

    private String getUsername(HttpServletRequest servletRequest) {
        try {
            SecurityContext context = SecurityContextHolder.getContext();
            // No authentication yields an empty user name rather than null in the log line.
            if (context == null || context.getAuthentication() == null) return "";
            return context.getAuthentication().getName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private String getStatus(ServletResponse response) {
        // A non-HTTP response leaves the status field empty.
        if (response instanceof HttpServletResponse) {
            return String.valueOf(((HttpServletResponse) response).getStatus());
        }
        return "";
    }

    // Prefer the client address forwarded by a proxy over the direct peer address
    private String getRequesterIP(HttpServletRequest request) {
        // The header value is logged exactly as sent; only when it is absent does the socket peer
        // address appear.
        if (request.getHeader("X-Real-IP") != null) {
            return request.getHeader("X-Real-IP");
        }
        return request.getRemoteAddr();
    }

    @Override
    public void destroy() {
    }
}
