/*
 * Wraps one servlet filter and applies it only when the request's Accept header contains the media
 * type. Other requests go straight down the chain.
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

/** Runs the given filter only for requests whose Accept header names the given media type. */
public class AcceptHeaderConditionalFilter implements Filter {

    private final Filter filter;
    private final String mediaType;

    public AcceptHeaderConditionalFilter(Filter filter, String mediaType) {
        this.filter = filter;
        this.mediaType = mediaType;
    }

    /**
     * Lifecycle calls go to the wrapped filter whatever the later requests carry.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        filter.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String accept = ((HttpServletRequest) request).getHeader("Accept");
        // This is a plain substring test: application/json matches an Accept of "application/json,
        // text/plain". A request with no Accept header skips the filter.
        if (accept != null && accept.contains(mediaType)) {
            filter.doFilter(request, response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        filter.destroy();
    }
}
