/*
 * Supplies the MCP runtime with one ApplicationMcpToolset, built from the RepositoryService bean
 * obtained through McpServiceLookup.
 */
package ai.digital.deploy.mcp.tools.application;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.mcp.spi.McpServiceLookup;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.McpToolsetProvider;

import java.util.List;

/**
 * SPI provider wiring {@link ApplicationMcpToolset} against
 * Deploy's {@link RepositoryService}.
 */
public final class ApplicationMcpToolsetProvider implements McpToolsetProvider {

    @Override
    public List<McpToolset> toolsets(final McpServiceLookup services) {
        // Each call builds a new toolset instance wrapped in an immutable list.
        return List.of(
            new ApplicationMcpToolset(services.getBean(RepositoryService.class)));
    }
}
