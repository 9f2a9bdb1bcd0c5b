package ai.digital.deploy.mcp.tools.metadata;

import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.mcp.spi.McpServiceLookup;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.McpToolsetProvider;

import java.util.List;

/**
 * Resolves {@link MetadataService} through the {@link McpServiceLookup} and contributes the resulting
 * {@link MetadataMcpToolset}.
 */
public final class MetadataMcpToolsetProvider implements McpToolsetProvider {

    /**
     * A fresh toolset is built on every call, wrapping whatever MetadataService the lookup
     * returns.
     */
    @Override
    public List<McpToolset> toolsets(McpServiceLookup services) {
        // A null bean from the lookup makes the MetadataMcpToolset constructor throw
        // NullPointerException here.
        return List.of(new MetadataMcpToolset(services.getBean(MetadataService.class)));
    }
}
