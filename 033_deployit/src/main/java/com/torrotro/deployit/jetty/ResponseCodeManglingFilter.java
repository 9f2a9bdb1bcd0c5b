/*
 * Lets a client that sends a non-blank X-Want-Ok-Status request header receive every status of 400
 * or above as 207, with the real code reported in an X-Original-Status response header. doFilter
 * decides for each request whether to wrap the response. The inner wrapper intercepts both
 * setStatus overloads and both sendError overloads. It records each code passed in, rewrites only
 * codes at or above 400, and then delegates to the wrapped response. Non-HTTP traffic and requests
 * without the header pass through the chain unchanged.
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
    /**
     * Response header that carries the status code the application actually set, written as a
     * decimal string.
     */
    protected static final String X_ORIGINAL_STATUS = "X-Original-Status";

    /**
     * Request header that switches rewriting on; any value that is not blank enables it, and the
     * value itself is never read further.
     */
    protected static final String X_WANT_OK_STATUS = "X-Want-Ok-Status";

    private static final Logger logger = LoggerFactory.getLogger(ResponseCodeManglingFilter.class);

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        logger.debug("Added Hide responsecode Filter");
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        ServletResponse httpResponse;
        // Only an HTTP request/response pair can carry the header or be wrapped, so any other pair
        // is passed on as it came.
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            final String s = httpServletRequest.getHeader(X_WANT_OK_STATUS);
            // A header holding only whitespace counts as absent, so "  " leaves the response
            // unwrapped.
            if (s != null && !"".equals(s.trim())) {
                logger.debug("Hiding Response Code if necessary");
                final HttpServletResponse httpServletResponse = (HttpServletResponse) response;
                httpResponse = new HttpReponseOkWrapper(httpServletResponse);
            } else {
                httpResponse = response;
            }
        } else {
            httpResponse = response;
        } 

        chain.doFilter(request, httpResponse);
    }

    @Override
    public void destroy() {
        // we don't need a cleanup/destroy
    }

    /**
     * Wrapper created fresh for each opted-in request; it holds no state of its own beyond the
     * response it delegates to.
     */
    private class HttpReponseOkWrapper extends HttpServletResponseWrapper {
        private HttpReponseOkWrapper(final HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setStatus(final int sc) {
            final int i = _determineCorrectStatusCode(sc);
            super.setStatus(i);
        }

        private int _determineCorrectStatusCode(final int sc) {
            // The header is added on every call, including codes below 400, so a status that is
            // set twice leaves two X-Original-Status values.
            addHeader(X_ORIGINAL_STATUS, Integer.toString(sc));
            // Example: 404 or 500 becomes 207, while 302 stays 302; either way the original code
            // is still in the header.
            if (sc >= 400) { // client and server errors
                logger.info("Hiding status code " + sc + " with " + 207);
                return 207;
            } else {
                return sc;
            }
        }

        @Override
        public void setStatus(final int sc, final String sm) {
            final int i = _determineCorrectStatusCode(sc);
            super.setStatus(i, sm);
        }

        @Override
        public void sendError(final int sc) throws IOException {
            final int i = _determineCorrectStatusCode(sc);
            super.sendError(i);
        }

        @Override
        public void sendError(final int sc, final String msg) throws IOException {
            final int i = _determineCorrectStatusCode(sc);
            super.sendError(i, msg);
        }
    }
}
