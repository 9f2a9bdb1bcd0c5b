package com.torrotro.deployit.mcp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The MCP endpoint (/deployit/mcp): requests go to the MCP server's transport, which the web context publishes in the
 * servlet context under this class's name; before it has done so the endpoint answers 503.
 */
public class McpServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object transport = getServletContext().getAttribute(McpServlet.class.getName());
        if (transport instanceof McpStatelessServletTransport) {
            ((McpStatelessServletTransport) transport).service(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The MCP server is not available");
        }
    }
}
