/*
 * Servlet filter that, when a request carries a non-blank X-Want-Ok-Status header, wraps the
 * response so that status codes of 400 or above reach the client as 207, with each code the
 * wrapper sees recorded in an X-Original-Status header. Non-HTTP requests, and requests without
 * that header, get the response unchanged. The wrapper only changes codes passed through its two
 * setStatus and two sendError overrides.
 */
package com.torrotro.deployit.jetty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseCodeManglingFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ResponseCodeManglingFilter.class);
    protected static final String X_ORIGINAL_STATUS = "X-Original-Status";
    protected static final String X_WANT_OK_STATUS = "X-Want-Ok-Status";

    /**
     * This only logs; the filter reads no init parameters and keeps no configuration.
     */
    @Override public void init(final FilterConfig filterConfig) throws ServletException {
        logger.debug("Added Hide responsecode Filter");
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        ServletResponse newResponse;
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            String wantOkStatus = ((HttpServletRequest) request).getHeader(X_WANT_OK_STATUS);
            // A header holding only whitespace counts as absent, so the response is not wrapped.
            if (wantOkStatus == null || "".equals(wantOkStatus.trim())) {
                newResponse = response;
            } else {
                logger.debug("Hiding Response Code if necessary");
                newResponse = new HttpReponseOkWrapper((HttpServletResponse) response);
            }
        } else {
            newResponse = response;
        }
        // The chain runs in every case; only the response object passed on differs.
        chain.doFilter(request, newResponse);

    }

    /**
     * There is nothing to release, because the filter holds no per-instance state.
     */
    @Override public void destroy() {
    }
    /**
     * The wrapper is an inner class, so it uses the enclosing filter's logger and header-name
     * constants.
     */
    private class HttpReponseOkWrapper extends HttpServletResponseWrapper {
        private HttpReponseOkWrapper(final HttpServletResponse response) {
            super(response);
        }

        @Override public void setStatus(final int statusCode) {
            int code = _determineCorrectStatusCode(statusCode);
            super.setStatus(code);
        }

        // Error codes are replaced by 207 (Multi-Status); the original code is kept in a header
        private int _determineCorrectStatusCode(final int statusCode) {
            // The header is added on every call, including codes below 400, so repeated status
            // calls add several X-Original-Status values; for example, sendError(404) adds
            // X-Original-Status: 404 and then sends 207.
            addHeader(X_ORIGINAL_STATUS, Integer.toString(statusCode));
            if (statusCode >= 400) {
                logger.info("Hiding status code {} with {}", statusCode, 207);
                return 207;
            }
            return statusCode;
        }

        @Override
        public void setStatus(int statusCode, String statusMessage) {
            int code = _determineCorrectStatusCode(statusCode);
            super.setStatus(code, statusMessage);
        }

        @Override
        public void sendError(final int statusCode) throws IOException {
            int code = _determineCorrectStatusCode(statusCode);
            super.sendError(code);
        }

        @Override public void sendError(final int statusCode, final String message) throws IOException {
            int code = _determineCorrectStatusCode(statusCode);
            super.sendError(code, message);
        }
    }
}
