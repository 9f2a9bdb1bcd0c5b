/*
 * Checks the license on every request. The license reload URL always passes through to the chain.
 * While the current license is a dummy, every other request is stopped with status 403 and goes no
 * further. With any other license, requests continue normally.
 */
package com.torrotro.deployit;

import com.torrotro.license.filter.LicenseCheckFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets a 403 status code on all requests except the license reload URL
 * when the current license is a dummy license.
 */
public class LicenseRegistrationCheckFilter extends LicenseCheckFilter {

    private static final String ALLOWED_URL = "/deployit/server/license/reload";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                                     ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String uri = httpRequest.getRequestURI();
        // The license is read before the URL check, so it is fetched even for the reload URL.
        boolean isDummy = licenseService.getLicense().isDummyLicense();
        // This is an exact string match on the request URI. A trailing slash or extra path segment
        // is not treated as the reload URL.
        if (uri.equals(ALLOWED_URL)) {
            chain.doFilter(request, response);
            return;
        }
        if (isDummy) {
            // Returns without calling the chain, so later filters and the servlet never run for
            // this request.
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        chain.doFilter(request, response);
    }
}
