/*
 * Servlet filter that answers 402 with a registration hint when the licence service reports the
 * licence expired, and otherwise lets the request go on.
 */
package com.torrotro.deployit;

import com.torrotro.license.LicenseValidationFilter;
import com.torrotro.license.service.LicenseService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * Checks the licence again after authentication, so a licence that expires while a session is open
 * stops the API there too: 402 Payment Required, as the licence filter answers.
 */
public class LicenseExpiryCheckFilter implements Filter {

    @Autowired
    private LicenseService licenseService;

    @Override
    public void init(FilterConfig filterConfig) {
        // The servlet container creates this filter, not Spring, so the licence service is
        // injected here from the web application context reached through the servlet context.
        SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, filterConfig.getServletContext());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // If injection left the service null, every request is refused just as with an expired
        // licence. The hint joins the context path and the registration path.
        if (licenseService == null || licenseService.isLicenseExpired()) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, "The license has expired; register one at "
                    + ((HttpServletRequest) request).getContextPath() + LicenseValidationFilter.REGISTRATION_PATH);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
