/*
 * Wraps an MCP transport servlet so every request passes through the roots-list-changed filter
 * first, with the transport's service method acting as the rest of the chain. Initialization and
 * destruction are forwarded, so the transport shares this servlet's configuration and lifecycle.
 */
package com.torrotro.deployit.mcp;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;

import java.io.IOException;

final class McpEndpointServlet extends HttpServlet {
    private final HttpServlet transport;
    private final McpRootsListChangedFilter rootsListChangedFilter;

    McpEndpointServlet(HttpServlet transport, McpRootsListChangedFilter rootsListChangedFilter) {
        this.transport = transport;
        this.rootsListChangedFilter = rootsListChangedFilter;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        transport.init(config);
    }

    @Override
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        rootsListChangedFilter.doFilter(request, response, transport::service);
    }

    @Override
    public void destroy() {
        // The transport is torn down before this servlet, the reverse of the order used in init.
        transport.destroy();
        super.destroy();
    }
}
