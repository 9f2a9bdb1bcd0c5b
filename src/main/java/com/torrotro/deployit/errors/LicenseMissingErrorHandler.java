/*
 * Renders the HTML page for 402 Payment Required responses, linking to the licence registration
 * page under the request's context path.
 */
package com.torrotro.deployit.errors;

import com.torrotro.deployit.HttpErrorHandler;
import com.torrotro.license.LicenseValidationFilter;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The page of a 402 answer: no valid licence, and where to register one. */
public class LicenseMissingErrorHandler implements HttpErrorHandler {

    /**
     * Set by canHandle on each call, whatever the status code, and read later by
     * writeErrorContent.
     */
    private String registrationPath;

    @Override
    public boolean canHandle(HttpServletRequest request, int code) {
        String contextPath = request.getContextPath();
        // writeErrorContent must run after canHandle for the same request, because it reads this
        // stored link. A null context path counts as empty, so the link is just REGISTRATION_PATH.
        registrationPath = (contextPath == null ? "" : contextPath) + LicenseValidationFilter.REGISTRATION_PATH;
        return code == HttpServletResponse.SC_PAYMENT_REQUIRED;
    }

    @Override
    public void changeResponse(HttpServletResponse response) {
        // The status stays 402.
    }

    @Override
    public void writeErrorContent(Writer writer) throws IOException {
        writer.write("<html><head><title>No valid license</title></head><body><h1>No valid license installed</h1>"
                + "<p>Register a license at <a href=\"" + registrationPath + "\">" + registrationPath + "</a>.</p></body></html>");
    }
}
