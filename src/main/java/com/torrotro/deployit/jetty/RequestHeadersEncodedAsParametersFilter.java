/*
 * Passes each request on wrapped, so code further down that reads headers through the wrapper
 * falls back to request parameters. Only getHeader and getHeaders change; the parameters
 * themselves stay visible as well.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * For links that cannot carry headers (downloads): a header the request lacks is read from the
 * query parameter of the same name, e.g. "?Accept=application/json".
 */
public class RequestHeadersEncodedAsParametersFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
            @Override
            public String getHeader(String name) {
                String header = super.getHeader(name);
                // A real header always wins, and with neither present the result is null; e.g. no
                // Accept header and "?Accept=application/json" give "application/json".
                return header != null ? header : getParameter(name);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                Enumeration<String> headers = super.getHeaders(name);
                // The container's enumeration is kept when it has values or when there is no
                // parameter to offer, so a header absent on both sides still gets what the
                // container returned.
                if (headers != null && headers.hasMoreElements() || getParameter(name) == null) {
                    return headers;
                }
                // getParameter yields only the first value of a repeated parameter, so the
                // enumeration holds that one value.
                return Collections.enumeration(Collections.singletonList(getParameter(name)));
            }
        }, response);
    }

    @Override
    public void destroy() {
    }
}
