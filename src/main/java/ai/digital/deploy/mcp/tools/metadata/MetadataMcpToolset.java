package ai.digital.deploy.mcp.tools.metadata;

import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.annotation.McpTool;
import com.torrotro.deployit.mcp.spi.annotation.McpToolParam;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the Deploy CI type system over MCP: a single read-only tool returning the descriptor of one configuration
 * item (CI) type, resolved against the engine's {@link MetadataService}.
 */
public final class MetadataMcpToolset implements McpToolset {

    /**
     * Both debug lines in this class go through this logger, each prefixed with DIAG_PREFIX.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataMcpToolset.class);
    /**
     * This fixed tag starts every debug line below, so the invoked and completed lines can be
     * grepped together.
     */
    private static final String DIAG_PREFIX = "[mcp-diag] ";

    private final MetadataService metadataService;

    /**
     * @param metadataService the engine metadata service; must be non-null
     */
    public MetadataMcpToolset(MetadataService metadataService) {
        // Rejecting null here makes a missing metadata service fail when the toolset is built, not
        // on the first get_metadata_type call.
        this.metadataService = Objects.requireNonNull(metadataService, "metadataService must not be null");
    }

    /**
     * Get the descriptor of a Deploy CI type — its properties, kinds, defaults and parent types — resolved via the
     * engine metadata service. Read-only.
     *
     * @param typeName CI type key (e.g. {@code overthere.SshHost})
     * @return the type descriptor
     * @throws IllegalArgumentException if {@code typeName} is null or blank
     */
    @McpTool(
            name = "get_metadata_type",
            title = "Get Metadata Type",
            description =
                    "Get the descriptor of a Deploy configuration item (CI) type: its properties, kinds,"
                            + " defaults and parent types. Use it to discover what a CI of that type accepts."
                            + " Fails with an invalid-argument error 'Unknown type [...]' when the type is not"
                            + " installed.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public Descriptor getMetadataType(
            @McpToolParam(
                            description =
                                    "Name of an installed CI type, case-sensitive,"
                                            + " e.g. 'overthere.SshHost' or 'udm.Application'.")
                    final String typeName) {
        // Logging comes before validation, so a null or blank typeName is still recorded before
        // the call is rejected.
        LOGGER.debug(DIAG_PREFIX + "MCP tool get_metadata_type invoked: typeName={}", typeName);
        // Null, empty and whitespace-only names, such as "   ", are all rejected here with one
        // message. They never reach Type.valueOf, which keeps the error the caller sees uniform.
        if (typeName == null || typeName.isBlank()) {
            throw new IllegalArgumentException("typeName must be a non-blank string");
        }
        // typeName is passed to Type.valueOf unchanged, with no trimming or case folding, so "
        // overthere.SshHost" differs from "overthere.SshHost". That is consistent with the
        // parameter's case-sensitive contract.
        final Descriptor descriptor = metadataService.findDescriptor(Type.valueOf(typeName));
        // A null descriptor is not turned into an error here. It is logged as found=false and
        // returned as is.
        LOGGER.debug(DIAG_PREFIX + "MCP tool get_metadata_type completed: found={}", descriptor != null);
        return descriptor;
    }
}
