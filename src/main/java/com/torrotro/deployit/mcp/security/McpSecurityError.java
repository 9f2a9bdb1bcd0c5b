package com.torrotro.deployit.mcp.security;

/** A stable error code and the message an MCP client is given for a failed tool call. */
public record McpSecurityError(String code, String message) {
}
