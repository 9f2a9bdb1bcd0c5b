/*
 * Forwards every request it receives to one fixed path taken from the ForwardTarget init parameter
 * and never continues the filter chain. init reads the parameter and passes it to
 * Checks.checkNotNull, so the target is in place before any request is filtered.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.checks.Checks;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Filter that forwards all request to a given root page
 */
public class RootPageForwardFilter implements Filter {
    public static final String FORWARD_TARGET_PARAM = "ForwardTarget";
    private String target;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.target = filterConfig.getInitParameter(FORWARD_TARGET_PARAM);
        Checks.checkNotNull(this.target, FORWARD_TARGET_PARAM);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // A relative target is resolved against the current request. Because chain is never
            // called, later filters and the mapped servlet do not run for these URLs.
            RequestDispatcher dispatcher = request.getRequestDispatcher(target);
            dispatcher.forward(request, response);
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
