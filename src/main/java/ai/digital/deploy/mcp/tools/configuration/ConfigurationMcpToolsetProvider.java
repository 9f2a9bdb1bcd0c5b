package ai.digital.deploy.mcp.tools.configuration;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.mcp.spi.McpServiceLookup;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.McpToolsetProvider;

import java.util.List;

/**
 * Registration point for {@link ConfigurationMcpToolset}.
 */
public final class ConfigurationMcpToolsetProvider implements McpToolsetProvider {
    /**
     * Creates the Configuration-domain toolset using the Deploy repository service.
     *
     * @param services Deploy-managed service lookup for the current MCP runtime
     * @return singleton list containing {@link ConfigurationMcpToolset}
     */
    @Override
    public List<McpToolset> toolsets(McpServiceLookup services) {
        // A new toolset is built on each call, and List.of returns an immutable one-element list.
        // If the lookup yields null, the constructor throws NullPointerException here.
        return List.of(new ConfigurationMcpToolset(services.getBean(RepositoryService.class)));
    }
}
