package com.torrotro.deployit.mcp.spi;

/**
 * Conventions for MCP diagnostic log markers. Marker lines use the [mcp-diag] prefix so they
 * can be found easily in the server log.
 */
public final class McpDiagnosticLog {

    /**
     * Ends with a space so message text can follow without a separator.
     */
    public static final String PREFIX = "[mcp-diag] ";

    private McpDiagnosticLog() {
    }
}
