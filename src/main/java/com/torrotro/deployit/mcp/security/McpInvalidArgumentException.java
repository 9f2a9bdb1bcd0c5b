/*
 * Carries a message meant for MCP clients, built by one of two factories: one for an argument that
 * could not be bound to its declared type, one that reuses a tool's own IllegalArgumentException
 * message.
 */
package com.torrotro.deployit.mcp.security;

public final class McpInvalidArgumentException extends RuntimeException {
    private final String clientMessage;

    private McpInvalidArgumentException(String clientMessage, Throwable cause) {
        super(clientMessage, cause);
        this.clientMessage = clientMessage;
    }

    public static McpInvalidArgumentException unbindable(String parameterName, Throwable cause) {
        return new McpInvalidArgumentException(
                "Invalid value for argument '" + parameterName
                        + "'; check the value matches the type and format described in the tool input schema",
                cause);
    }

    public static McpInvalidArgumentException rejectedByTool(IllegalArgumentException validation) {
        String message = validation.getMessage();
        return new McpInvalidArgumentException(
                message == null || message.isBlank() ? "The request contains an invalid argument" : message,
                validation);
    }

    public String clientMessage() {
        return clientMessage;
    }
}
