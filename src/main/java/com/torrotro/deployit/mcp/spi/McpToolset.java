package com.torrotro.deployit.mcp.spi;

/**
 * Marker type for classes that contribute MCP tools.
 */
public interface McpToolset {
}
