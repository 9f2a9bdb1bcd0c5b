/*
 * Exposes two read-only tools over the Configuration repository root. Each tool is a thin adapter:
 * it hands its raw arguments, this class's logger, the tool name and the injected repository
 * service to a shared query object built for that root. get_configuration resolves one item by
 * exact id. list_configurations forwards its eight optional filter and paging values unchanged, so
 * defaulting, validation and pattern handling are not done here. The provider below builds one
 * instance per lookup, using the RepositoryService bean from the runtime's service lookup.
 */
package ai.digital.deploy.mcp.tools.configuration;

import ai.digital.deploy.mcp.tools.common.DomainGetQuery;
import ai.digital.deploy.mcp.tools.common.DomainListQuery;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.annotation.McpTool;
import com.torrotro.deployit.mcp.spi.annotation.McpToolParam;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery MCP tools for the {@code Configuration} domain root.
 *
 * <p><b>Runtime behavior:</b>
 *
 * <ul>
 *   <li>{@code get_configuration} retrieves one CI by exact canonical id under {@code Configuration/}.
 *   <li>{@code list_configurations} returns reference identifiers only (id + type).
 * </ul>
 */
public final class ConfigurationMcpToolset implements McpToolset {

    /**
     * One logger for the class, passed into every query call rather than held by the shared query
     * objects, so anything the query logs with it appears under this toolset's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationMcpToolset.class);
    /**
     * Static and built from the root string alone, so one instance serves every toolset object.
     * The root must agree with the 'Configuration/' prefix promised in the id parameter's
     * description.
     */
    private static final DomainGetQuery GET_QUERY = new DomainGetQuery("Configuration");
    /**
     * Built for the same root as GET_QUERY; if the two strings drifted apart, the list and get
     * tools would address different roots and a listed id could no longer be fetched by
     * get_configuration.
     */
    private static final DomainListQuery LIST_QUERY = new DomainListQuery("Configuration");

    /**
     * The only per-instance state; it is set once and then passed to both queries on every call.
     */
    private final RepositoryService repositoryService;

    /**
     * @throws NullPointerException if {@code repositoryService} is {@code null}
     */
    public ConfigurationMcpToolset(RepositoryService repositoryService) {
        // Fails when the toolset is built, not on the first tool call, so a provider whose bean
        // lookup yielded null is reported immediately with this message.
        this.repositoryService = Objects.requireNonNull(repositoryService, "repositoryService must not be null");
    }

    /**
     * The annotation's name is what clients invoke, and the same string is repeated as a literal
     * in the method body, so a rename must change both places. readOnlyHint tells clients that the
     * tool does not modify the repository.
     */
    @McpTool(
            name = "get_configuration",
            title = "Get Configuration",
            description = "Retrieve a Configuration-domain configuration item by its canonical Deploy repository id.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public ConfigurationItem getConfiguration(
            @McpToolParam(
                    description = "Canonical Deploy repository path starting with 'Configuration/' followed by the resource name, "
                            + "e.g. 'Configuration/GlobalSettings'.")
            String id) {
        // The id is forwarded untouched, including null or blank values; any check that it lies
        // under 'Configuration/' is left to GET_QUERY.
        return GET_QUERY.get(LOGGER, "get_configuration", repositoryService, id);
    }

    /**
     * page and resultsPerPage are boxed Long so an omitted argument can arrive as null and be
     * defaulted later to the described 0 and 100; a primitive long could not represent omission
     * and would make it indistinguishable from an explicit 0.
     */
    @McpTool(
            name = "list_configurations",
            title = "List Configurations",
            description = "Discover and filter Configuration-domain configuration items (CIs) in the Deploy repository. "
                    + "Returns reference identifiers (id + type) only, ordered by id ascending. "
                    + "All parameters are optional; omitting all of them returns all authorized Configuration items.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public List<ConfigurationItemId> listConfigurations(
            @McpToolParam(description = "Optional hierarchy parent (e.g., Configuration/GlobalSettings). "
                    + "Must belong to the Configuration domain. "
                    + "When supplied, only direct children of this CI are returned.",
                    required = false)
            String parent,
            @McpToolParam(description = "Optional filter on the final name component. A value without '%' is matched as a substring "
                    + "('web' is sent as '%web%'). '%' is the only wildcard and matches any characters; '_' is an ordinary "
                    + "character ('my_app' matches only names containing 'my_app', not 'my-app'). A value that already "
                    + "contains '%' is used as given. Matching is case-insensitive. Use \\% to match a literal percent "
                    + "sign; any other backslash is rejected.",
                    required = false)
            String namePattern,
            @McpToolParam(description = "Optional filter on the full canonical id path; the value must contain a '/' "
                    + "(e.g., 'Applications/prod/web-01'). To filter by name only, use namePattern. A value without '%' is "
                    + "matched as a substring, so 'prod/web' is sent as '%prod/web%'; this also returns descendants of a "
                    + "matching CI. '%' is the only wildcard and matches any characters; '_' is an ordinary character "
                    + "('web_01' matches only 'web_01'). Stored ids start with '/', so a pattern that contains '%' should "
                    + "start with '%' or '/' ('%/prod/web%'). Matching is case-insensitive. Use \\% to match a literal "
                    + "percent sign; any other backslash is rejected. To list only the direct children of one CI, use "
                    + "'parent'; to fetch one CI by exact id, use the matching get_* tool.",
                    required = false)
            String idPattern,
            @McpToolParam(description = "Optional CI type key (e.g., core.Directory). Must be an installed, visible type.",
                    required = false)
            String type,
            @McpToolParam(description = "Zero-based page number. Defaults to 0 if omitted.", required = false)
            Long page,
            @McpToolParam(description = "Number of results per page. Defaults to 100 if omitted; maximum is 1000.", required = false)
            Long resultsPerPage,
            @McpToolParam(description = "Accepts an ISO-8601 timestamp (e.g. 2025-07-01T00:00:00Z) or a date (e.g. 2025-07-01). "
                    + "A date is interpreted as midnight UTC (00:00:00Z). Only return items last modified after this instant "
                    + "(inclusive).",
                    required = false)
            String lastModifiedAfter,
            @McpToolParam(description = "Accepts an ISO-8601 timestamp (e.g. 2025-07-01T00:00:00Z) or a date (e.g. 2025-07-01). "
                    + "A date is interpreted as midnight UTC (00:00:00Z). Only return items last modified before this instant "
                    + "(exclusive: an item modified exactly at this instant is not returned). "
                    + "A date-only value is midnight UTC, so it excludes that calendar day.",
                    required = false)
            String lastModifiedBefore) {
        // Arguments are positional and six of them are Strings (parent, namePattern, idPattern,
        // type and the two date bounds), so swapping namePattern with idPattern, or the after
        // bound with the before bound, would still compile but silently change the filter. Keep
        // this order aligned with DomainListQuery.list.
        return LIST_QUERY.list(LOGGER, "list_configurations", repositoryService, parent, namePattern, idPattern, type, page, resultsPerPage,
                lastModifiedAfter, lastModifiedBefore);
    }
}
