package ai.digital.deploy.mcp.tools.infrastructure;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.mcp.spi.DeploymentInfoPort;
import com.torrotro.deployit.mcp.spi.McpServiceLookup;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.McpToolsetProvider;

import java.util.List;

/**
 * Resolves {@link RepositoryService} and {@link DeploymentInfoPort} through the {@link McpServiceLookup} and
 * contributes the resulting {@link InfrastructureMcpToolset}.
 */
public final class InfrastructureMcpToolsetProvider implements McpToolsetProvider {

    /**
     * Each call builds a fresh toolset, so the toolset captures whatever services the lookup
     * returns at that moment.
     */
    @Override
    public List<McpToolset> toolsets(McpServiceLookup services) {
        // If the lookup yields null for either bean, the toolset constructor throws
        // NullPointerException here, before any tool can be registered.
        return List.of(new InfrastructureMcpToolset(
                services.getBean(RepositoryService.class),
                services.getBean(DeploymentInfoPort.class)));
    }
}
