/*
 * Leaves requests without a non-empty X-Flex-Rest header to the parent LicenseValidationFilter and
 * handles flagged ones itself. For those, it wraps the request with the X-HTTP-Method-Override
 * header name and wraps the response in a compatibility wrapper with an XML content type. It then
 * writes a preamble, checks the license, runs the chain or sets 402, and writes a postamble. CDATA
 * wrapping in DeployitExceptionMapper is switched on around the chain call and switched back off
 * in finally.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.jetty.FlexRestCompatibilityServletRequest;
import com.torrotro.deployit.jetty.FlexRestCompatibilityServletResponse;
import com.torrotro.license.License;
import com.torrotro.license.LicenseValidationFilter;
import com.torrotro.license.service.LicenseService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FlexLicenseValidationFilter extends LicenseValidationFilter {

    protected static final String X_FLEX_REST = "X-Flex-Rest";
    public static final String X_ORIGINAL_STATUS_HEADER = "X-Original-Status";
    public static final String X_METHOD_OVERRIDE_HEADER = "X-HTTP-Method-Override";
    
    @Autowired
    private LicenseService licenseService;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        boolean installResponseCompatibilityLayer = false;
        HttpServletRequest hsr = (HttpServletRequest) request;
        if (request instanceof HttpServletRequest) {
            final String brokenRest = hsr.getHeader(X_FLEX_REST);
            // An absent or empty header keeps the normal path; any other value, for example
            // "true", selects compatibility mode.
            installResponseCompatibilityLayer = brokenRest != null && !"".equals(brokenRest);
        }
        if (!installResponseCompatibilityLayer) {
            super.doFilter(request, response, chain);
        } else {
            License license = licenseService.getLicense();
            FlexRestCompatibilityServletRequest flexRequest = new FlexRestCompatibilityServletRequest((HttpServletRequest) request, X_METHOD_OVERRIDE_HEADER);
            if (installResponseCompatibilityLayer) {
                logger.debug("Setting Flex Compatibility mode.");
                response = new FlexRestCompatibilityServletResponse((HttpServletResponse) response);
                response.setContentType("application/xml; charset=UTF-8");
                ((FlexRestCompatibilityServletResponse) response).writePreamble();
            }
            try {
                DeployitExceptionMapper.doCDataWrapping(installResponseCompatibilityLayer);

                // A dummy license, or one whose validation throws, means the chain is not called
                // and the status becomes 402 Payment Required, with the preamble already written.
                if (!license.isDummyLicense() && licenseIsValid()) {
                    chain.doFilter(flexRequest, response);
                } else {
                    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
                }
            } finally {
                // Done in finally so that CDATA wrapping is switched off even when the chain
                // throws.
                DeployitExceptionMapper.doCDataWrapping(false);
            }

            // Reached only if nothing above threw, so an exception leaves the response without a
            // postamble.
            if (installResponseCompatibilityLayer) {
                ((FlexRestCompatibilityServletResponse) response).writePostamble();
            }
        }
    }

    /**
     * Turns the exception thrown by LicenseService.validate into false and logs the cause at debug
     * level; a normal return gives true.
     */
    private boolean licenseIsValid() {
        try {
            licenseService.validate();
            return true;
        }
        catch (Exception e) {
            logger.debug("Invalid license:", e);
            return false;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(FlexLicenseValidationFilter.class);
}
