/*
 * Times each request through the rest of the filter chain and writes one debug log line with the
 * elapsed milliseconds, response status, client address, user name, method, URL and User-Agent.
 * Method and URL are read before the chain runs. User name, address, agent and status are read
 * after it returns, so the status is the one the downstream code set. If the chain throws, nothing
 * is logged.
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
        // do nothing
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest servletRequest = (HttpServletRequest) request;
        String method = servletRequest.getMethod();
        String url = UrlUtils.buildRequestUrl(servletRequest);

        long startMs = System.currentTimeMillis();
        // The measured span covers the downstream chain plus the user, address, agent and status
        // lookups below, but not the log formatting.
        chain.doFilter(request, response);
        String username = getUsername(servletRequest);
        String ip = getRequesterIP(servletRequest);
        String ua = getRequestUserAgent(servletRequest);
        String status = getStatus(response);
        long endMs= System.currentTimeMillis();

        // %6d right-aligns the elapsed time in six columns, so 42 ms prints as "    42ms". The
        // string is built by String.format before debug is called, so the formatting is done even
        // when debug logging is off.
        logger.debug(String.format("%6dms %s - %s - %s \"%s %s\" - %s", endMs - startMs, status, ip, username, method, url, ua));
    }

    private String getRequestUserAgent(HttpServletRequest servletRequest) {
        return servletRequest.getHeader("User-Agent");
    }

    /**
     * Reads the principal from Spring Security's context after the chain has returned. A null
     * context, a null authentication or any runtime exception gives an empty string instead.
     */
    private String getUsername(HttpServletRequest servletRequest) {
        try {
            SecurityContext springContextAttribute = SecurityContextHolder.getContext();
            if (springContextAttribute == null || springContextAttribute.getAuthentication() == null) {
                return "";
            }
            return springContextAttribute.getAuthentication().getName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private String getStatus(ServletResponse response) {
        if (response instanceof HttpServletResponse) {
            return String.valueOf(((HttpServletResponse) response).getStatus());
        }
        return "";
    }

    private String getRequesterIP(HttpServletRequest request) {
        // A non-null X-Real-IP header takes precedence over the socket address, and its value is
        // used exactly as the client sent it.
        if(request.getHeader("X-Real-IP")!=null) return request.getHeader("X-Real-IP");
        return request.getRemoteAddr();
    }

    @Override
    public void destroy() {
        // do nothing
    }
}
