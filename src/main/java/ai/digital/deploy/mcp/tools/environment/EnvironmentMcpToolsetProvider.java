package ai.digital.deploy.mcp.tools.environment;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.mcp.spi.DeploymentInfoPort;
import com.torrotro.deployit.mcp.spi.McpServiceLookup;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.McpToolsetProvider;

import java.util.List;

/**
 * Registration point for {@link EnvironmentMcpToolset}.
 */
public final class EnvironmentMcpToolsetProvider implements McpToolsetProvider {
    /**
     * Creates the Environments-domain toolset using the Deploy repository service and the
     * {@link DeploymentInfoPort}.
     *
     * @param services Deploy-managed service lookup for the current MCP runtime
     * @return singleton list containing {@link EnvironmentMcpToolset}
     */
    @Override
    public List<McpToolset> toolsets(McpServiceLookup services) {
        // Both beans are looked up on every call, and a fresh toolset is built each time. A null
        // from either lookup makes the constructor throw, so no Environments toolset is returned.
        return List.of(new EnvironmentMcpToolset(
                services.getBean(RepositoryService.class),
                services.getBean(DeploymentInfoPort.class)));
    }
}
