/*
 * Adds a Flex REST compatibility layer to license checking. A request with a non-empty X-Flex-Rest
 * header gets wrapped request and response objects. An XML content type and a preamble are written
 * before the chain runs, and a postamble after it. Any other request goes down the parent filter's
 * path unchanged. In the wrapped path, the request reaches the chain only when the license is
 * neither a dummy nor fails validation; otherwise status 402 is set.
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

/**
 * License validation filter that also provides the Flex REST compatibility
 * layer for requests carrying the X-Flex-Rest header.
 */
public class FlexLicenseValidationFilter extends LicenseValidationFilter {
    protected static final String X_FLEX_REST = "X-Flex-Rest";

    public static final String X_ORIGINAL_STATUS_HEADER = "X-Original-Status";

    public static final String X_METHOD_OVERRIDE_HEADER = "X-HTTP-Method-Override";

    @Autowired private LicenseService licenseService;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        boolean installResponseCompatibilityLayer = false;
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        if (request instanceof HttpServletRequest) {
            String flexRestHeader = httpRequest.getHeader(X_FLEX_REST);
            // A missing header and a present-but-empty header both leave the layer off, so such
            // requests use the parent filter.
            installResponseCompatibilityLayer = (flexRestHeader != null && !"".equals(flexRestHeader));
        }
        if (!installResponseCompatibilityLayer) {
            super.doFilter(request, response, chain);
        } else {
            License license = licenseService.getLicense();
            // The wrapper is given the method-override header name. It is passed down the chain
            // only when the license check succeeds.
            FlexRestCompatibilityServletRequest flexRequest = new FlexRestCompatibilityServletRequest(
                    (HttpServletRequest) request, X_METHOD_OVERRIDE_HEADER);
            if (installResponseCompatibilityLayer) {
                logger.debug("Setting Flex Compatibility mode.");
                response = new FlexRestCompatibilityServletResponse((HttpServletResponse) response);
                // The content type is set before the preamble is written, because the preamble
                // starts the response output.
                response.setContentType("application/xml; charset=UTF-8");
                ((FlexRestCompatibilityServletResponse) response).writePreamble();
            }
            try {
                DeployitExceptionMapper.doCDataWrapping(installResponseCompatibilityLayer);
                // The dummy check comes first, so validate() is not called for a dummy license.
                // Both failure cases answer 402 without calling the chain, yet the preamble and
                // postamble are still written.
                if (license.isDummyLicense() || !licenseIsValid()) {
                    ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
                } else {
                    chain.doFilter(flexRequest, response);
                }
            } finally {
                // This runs in finally so the CDATA flag, set through a static call, is switched
                // back off even if the chain throws.
                DeployitExceptionMapper.doCDataWrapping(false);
            }
            if (installResponseCompatibilityLayer) {
                ((FlexRestCompatibilityServletResponse) response).writePostamble();
            }
        }

    }

    /**
     * Any Exception thrown by validate() counts as an invalid license. It is logged at debug level
     * only, and the method returns false.
     */
    private boolean licenseIsValid() {
        try {
            licenseService.validate();
            return true;
        } catch (Exception e) {
            logger.debug("Invalid license:", e);
            return false;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(FlexLicenseValidationFilter.class);
}
