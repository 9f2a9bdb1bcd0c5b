package com.torrotro.deployit.mcp.spi;

import java.util.List;

/**
 * Supplies the toolsets to expose on the MCP endpoint, resolving services through the given lookup.
 */
public interface McpToolsetProvider {

    /**
     * The lookup passed here is how the returned toolsets resolve services by type.
     */
    List<McpToolset> toolsets(McpServiceLookup serviceLookup);
}
