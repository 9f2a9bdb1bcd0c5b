package com.torrotro.license;

import com.torrotro.license.service.LicenseService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Lets a request through only while a valid, unexpired license is installed; otherwise it answers
 * 402 Payment Required and points to the registration page. The registration page and the paths in
 * the comma-separated init parameter "whiteListedPaths" always pass.
 */
public class LicenseValidationFilter implements Filter {

    public static final String REGISTRATION_PATH = "/productregistration";

    @Autowired
    private LicenseService licenseService;

    private final List<String> whiteListedPaths = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) {
        // Fields of subclasses are injected from the web application context as well.
        SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, filterConfig.getServletContext());
        whiteListedPaths.add(REGISTRATION_PATH);
        String paths = filterConfig.getInitParameter("whiteListedPaths");
        for (String path : paths == null ? new String[0] : paths.split(",")) {
            if (!path.trim().isEmpty()) {
                whiteListedPaths.add(path.trim());
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The decoded, normalised path, so that "/productregistration/../deployit" does not pass.
        String path = httpRequest.getServletPath() + (httpRequest.getPathInfo() == null ? "" : httpRequest.getPathInfo());
        if (whiteListedPaths.stream().anyMatch(path::startsWith) || (licenseService != null && !licenseService.isLicenseExpired())) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_PAYMENT_REQUIRED,
                    "No valid license installed; register one at " + httpRequest.getContextPath() + REGISTRATION_PATH);
        }
    }

    @Override
    public void destroy() {
    }
}
