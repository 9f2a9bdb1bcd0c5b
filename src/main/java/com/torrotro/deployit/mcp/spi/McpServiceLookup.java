package com.torrotro.deployit.mcp.spi;

/**
 * How toolset code resolves services by type.
 */
public interface McpServiceLookup {

    <T> T getBean(Class<T> type);
}
