/*
 * Connects blocking servlet calls to the MCP SDK's reactive handler. McpServlet hands each request
 * to service, which checks the handler and the method, reads the whole body as one JSON-RPC
 * message and waits on the handler's Mono before writing the reply. The only shared state is the
 * handler: it is set once through setMcpHandler and read on every request.
 */
package com.torrotro.deployit.mcp;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpStatelessServerHandler;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStatelessServerTransport;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import reactor.core.publisher.Mono;

/**
 * The MCP server's stateless transport over the server's (javax) servlets: a POSTed JSON-RPC request is answered with the
 * handler's JSON-RPC response, a notification with 202; 503 until the MCP server has set its handler. The handler runs on the
 * request's thread, so the tools see the request's authentication.
 */
public final class McpStatelessServletTransport implements McpStatelessServerTransport {
    private final McpJsonMapper jsonMapper;
    /**
     * Volatile, so a handler set on one thread is seen by request threads; it is null until
     * setMcpHandler runs.
     */
    private volatile McpStatelessServerHandler mcpHandler;

    public McpStatelessServletTransport(McpJsonMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    @Override
    public void setMcpHandler(McpStatelessServerHandler mcpHandler) {
        this.mcpHandler = mcpHandler;
    }

    @Override
    public Mono<Void> closeGracefully() {
        // Nothing stays open between requests, so closing completes at once.
        return Mono.empty();
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (mcpHandler == null) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The MCP server is not available");
            return;
        }
        // Checked after the handler, so while the handler is unset even a GET gets 503 and not
        // 405.
        if (!"POST".equals(request.getMethod())) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        McpSchema.JSONRPCMessage message;
        try {
            // The body lines are joined back with "\n". A read failure or an
            // IllegalArgumentException from parsing gives 400 with an INVALID_REQUEST error body.
            message = McpSchema.deserializeJsonRpcMessage(jsonMapper, request.getReader().lines().collect(Collectors.joining("\n")));
        } catch (IOException | IllegalArgumentException e) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, McpSchema.ErrorCodes.INVALID_REQUEST, "Invalid message format");
            return;
        }
        if (message instanceof McpSchema.JSONRPCRequest) {
            // block() waits for the answer on this thread, so the servlet thread is held for the
            // whole handler call.
            McpSchema.JSONRPCResponse answer = mcpHandler.handleRequest(McpTransportContext.EMPTY, (McpSchema.JSONRPCRequest) message).block();
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(jsonMapper.writeValueAsString(answer));
        } else if (message instanceof McpSchema.JSONRPCNotification) {
            // A notification gets no body, only status 202 once the handler has finished.
            mcpHandler.handleNotification(McpTransportContext.EMPTY, (McpSchema.JSONRPCNotification) message).block();
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
        } else {
            // Any other kind of message, such as a JSON-RPC response sent by the client, is
            // refused with 400.
            error(response, HttpServletResponse.SC_BAD_REQUEST, McpSchema.ErrorCodes.INVALID_REQUEST, "The server accepts either requests or notifications");
        }
    }

    /**
     * The body is the JSON-RPC error object of an McpError built from the code and text.
     */
    private void error(HttpServletResponse response, int status, int code, String text) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getWriter().write(jsonMapper.writeValueAsString(McpError.builder(code).message(text).build().getJsonRpcError()));
    }
}
