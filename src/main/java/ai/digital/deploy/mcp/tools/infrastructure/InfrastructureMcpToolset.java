/*
 * Publishes the Infrastructure tools to an MCP server, with each of the four tool methods
 * forwarding its arguments to one of four shared, static domain query helpers. The single-CI read
 * and the filtered listing go through the engine RepositoryService. The two host-relation listings
 * pass a method reference on DeploymentInfoPort into a relation query helper, which then supplies
 * either deployed-application ids or per-environment deployment info. The helpers are static and
 * shared by every instance, while the two service fields are fixed in the constructor. No call
 * order is needed beyond construction, and the methods keep no state between calls.
 */
package ai.digital.deploy.mcp.tools.infrastructure;

import ai.digital.deploy.mcp.tools.common.DomainGetQuery;
import ai.digital.deploy.mcp.tools.common.DomainListQuery;
import ai.digital.deploy.mcp.tools.common.DomainRelationListQuery;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.mcp.spi.DeploymentInfoPort;
import com.torrotro.deployit.mcp.spi.McpToolset;
import com.torrotro.deployit.mcp.spi.annotation.McpTool;
import com.torrotro.deployit.mcp.spi.annotation.McpToolParam;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the {@code Infrastructure} hierarchy of the Deploy UDM repository over MCP: a single-CI read ({@code get})
 * and discovery listings ({@code list}, with {@code parent} navigation), all read-only and confined to the
 * {@link #INFRASTRUCTURE_ANCESTOR} domain.
 *
 * <p>Every tool delegates to the engine ({@link RepositoryService}, {@link DeploymentInfoPort}) through the shared
 * domain query helpers.
 */
public final class InfrastructureMcpToolset implements McpToolset {

    /**
     * The logger is handed to every helper call rather than used directly here, so log lines the
     * helpers write are attributed to this class's logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InfrastructureMcpToolset.class);

    /**
     * All four helpers below are built with this one constant, so changing it moves every tool in
     * this class to a different repository root together.
     */
    private static final String INFRASTRUCTURE_ANCESTOR = "Infrastructure";

    /**
     * Used only by getInfrastructure; it is static and shared, so every instance of this toolset
     * uses the same helper object.
     */
    private static final DomainGetQuery GET_QUERY = new DomainGetQuery(INFRASTRUCTURE_ANCESTOR);
    /**
     * Used only by listInfrastructure, which passes the parent, pattern, type, pagination and
     * last-modified arguments through to it unchanged.
     */
    private static final DomainListQuery LIST_QUERY = new DomainListQuery(INFRASTRUCTURE_ANCESTOR);
    /**
     * Backs list_deployed_applications_by_host. The "name:asc" argument matches the name-ascending
     * order that tool's description promises callers, so the two should change together.
     */
    private static final DomainRelationListQuery RELATION_QUERY =
            new DomainRelationListQuery(INFRASTRUCTURE_ANCESTOR, "name:asc");
    /**
     * This is built like RELATION_QUERY except for the extra "name" argument. It backs
     * list_environments_by_host, whose description likewise promises name-ascending order.
     */
    private static final DomainRelationListQuery DEPLOYMENT_INFO_QUERY =
            new DomainRelationListQuery(INFRASTRUCTURE_ANCESTOR, "name:asc", "name");

    /**
     * This field is set once in the constructor and never reassigned. Only the get and list tools
     * use it; the host-relation tools do not touch it.
     */
    private final RepositoryService repositoryService;
    /**
     * Used only through the two method references passed to the relation helpers, so it is called
     * only when a host-relation tool runs.
     */
    private final DeploymentInfoPort deploymentInfoPort;

    /**
     * @param repositoryService the engine repository service; must be non-null
     * @param deploymentInfoPort read-side port backing the host relation tools; must be non-null
     */
    public InfrastructureMcpToolset(RepositoryService repositoryService, DeploymentInfoPort deploymentInfoPort) {
        // The null check runs at construction, so a null service from the provider's lookup throws
        // a NullPointerException with this message while the toolset is being built. Without it,
        // the failure would only surface on the first tool call.
        this.repositoryService = Objects.requireNonNull(repositoryService, "repositoryService must not be null");
        // This is checked separately from repositoryService, so the exception message names which
        // of the two collaborators was missing.
        this.deploymentInfoPort = Objects.requireNonNull(deploymentInfoPort, "deploymentInfoPort must not be null");
    }

    /**
     * Read a single Infrastructure CI by canonical id. Read-only.
     *
     * @param id Infrastructure CI id ({@code Infrastructure/...})
     * @return the CI
     */
    @McpTool(
            name = "get_infrastructure",
            title = "Get Infrastructure",
            description =
                    "Retrieve a single Infrastructure configuration item (CI) from the Deploy repository by its canonical id.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public ConfigurationItem getInfrastructure(
            @McpToolParam(
                            description =
                                    "Canonical Deploy repository path for an Infrastructure CI. Must start with"
                                            + " 'Infrastructure/' followed by a resource name (e.g.,"
                                            + " 'Infrastructure/MyDatacenter/MyHost'). A bare prefix 'Infrastructure/' with"
                                            + " no resource name is rejected.")
                    String id) {
        // The string passed here repeats the @McpTool name, so keep the two in step when renaming
        // the tool. The id goes to the helper exactly as received, and this method does no
        // checking of its own.
        return GET_QUERY.get(LOGGER, "get_infrastructure", repositoryService, id);
    }

    /**
     * Discover Infrastructure CIs, returning reference identifiers ordered by id ascending, with optional narrowing
     * ({@code parent} direct-child mode, {@code idPattern}, {@code namePattern}, {@code type}, last-modified bounds)
     * and pagination (zero-based {@code page}, {@code resultsPerPage}). All filters are optional. Read-only.
     *
     * @return a page of reference identifiers
     */
    @McpTool(
            name = "list_infrastructure",
            title = "List Infrastructure",
            description =
                    "Discover and filter Infrastructure configuration items (CIs) in the Deploy repository."
                            + " Returns reference identifiers (id + type) only, ordered by id ascending."
                            + " All parameters are optional; omitting all of them returns all authorized"
                            + " Infrastructure items.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public List<ConfigurationItemId> listInfrastructure(
            @McpToolParam(
                            required = false,
                            description =
                                    "Optional hierarchy parent (e.g., Infrastructure/dev). Must belong to the"
                                            + " Infrastructure domain. When supplied, only direct children of this CI are"
                                            + " returned.")
                    final String parent,
            @McpToolParam(
                            required = false,
                            description =
                                    "Optional filter on the final name component. A value without '%' is"
                                            + " matched as a substring ('web' is sent as '%web%'). '%' is the only wildcard and"
                                            + " matches any characters; '_' is an ordinary character ('my_app' matches only names"
                                            + " containing 'my_app', not 'my-app'). A value that already contains '%' is used as"
                                            + " given. Matching is case-insensitive. Use \\% to match a literal percent sign; any"
                                            + " other backslash is rejected.")
                    final String namePattern,
            @McpToolParam(
                            required = false,
                            description =
                                    "Optional filter on the full canonical id path; the value must contain a"
                                            + " '/' (e.g., 'Applications/prod/web-01'). To filter by name only, use"
                                            + " namePattern. A value without '%' is matched as a substring, so 'prod/web' is"
                                            + " sent as '%prod/web%'; this also returns descendants of a matching CI. '%' is"
                                            + " the only wildcard and matches any characters; '_' is an ordinary character"
                                            + " ('web_01' matches only 'web_01'). Stored ids start with '/', so a pattern"
                                            + " that contains '%' should start with '%' or '/' ('%/prod/web%'). Matching is"
                                            + " case-insensitive. Use \\% to match a literal percent sign; any other"
                                            + " backslash is rejected. To list only the direct children of one CI, use"
                                            + " 'parent'; to fetch one CI by exact id, use the matching get_* tool.")
                    final String idPattern,
            @McpToolParam(
                            required = false,
                            description =
                                    "Optional CI type key (e.g., overthere.SshHost). Must be an installed, visible type.")
                    final String type,
            @McpToolParam(
                            required = false,
                            description = "Zero-based page number. Defaults to 0 if omitted.") final Long page,
            @McpToolParam(
                            required = false,
                            description =
                                    "Number of results per page. Defaults to 100 if omitted; maximum is 1000.")
                    final Long resultsPerPage,
            @McpToolParam(
                            required = false,
                            description =
                                    "Accepts an ISO-8601 timestamp (e.g. 2025-07-01T00:00:00Z) or a date"
                                            + " (e.g. 2025-07-01). A date is interpreted as midnight UTC (00:00:00Z). Only return"
                                            + " items last modified after this instant (inclusive).")
                    final String lastModifiedAfter,
            @McpToolParam(
                            required = false,
                            description =
                                    "Accepts an ISO-8601 timestamp (e.g. 2025-07-01T00:00:00Z) or a date"
                                            + " (e.g. 2025-07-01). A date is interpreted as midnight UTC (00:00:00Z). Only return"
                                            + " items last modified before this instant (exclusive: an item modified exactly at"
                                            + " this instant is not returned). A date-only value is midnight UTC, so it excludes"
                                            + " that calendar day.")
                    final String lastModifiedBefore) {
        // Arguments are passed by position, and most of them are Strings. Swapping namePattern and
        // idPattern, or the two last-modified bounds, would still compile but would filter on the
        // wrong field. Omitted optional parameters arrive as null and are forwarded unchanged, so
        // this method applies no defaults itself.
        return LIST_QUERY.list(
                LOGGER,
                "list_infrastructure",
                repositoryService,
                parent,
                namePattern,
                idPattern,
                type,
                page,
                resultsPerPage,
                lastModifiedAfter,
                lastModifiedBefore);
    }

    /**
     * List the deployed applications that have deployeds on an infrastructure host, ordered by deployed application name
     * ascending, optionally filtered by a case-insensitive name substring and bounded by pagination. Read-only.
     *
     * @return the matching reference-id page
     */
    @McpTool(
            name = "list_deployed_applications_by_host",
            title = "List Deployed Applications by Host",
            description =
                    "List the deployed applications that have deployeds on one Deploy infrastructure host."
                            + " Returns reference identifiers (id + type) only, ordered by deployed application name ascending."
                            + " Only the host id is required; the host must be readable by the caller.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public List<ConfigurationItemId> listDeployedApplicationsByHost(
            @McpToolParam(
                            description =
                                    "Canonical Deploy repository path of the host, starting with 'Infrastructure/'"
                                            + " followed by the resource name, e.g. 'Infrastructure/MyDatacenter/MyHost'.")
                    final String id,
            @McpToolParam(
                            required = false,
                            description =
                                    "Optional filter on the deployed application name: a case-insensitive"
                                            + " substring match (e.g., 'pet' matches 'PetClinic'). Omit or leave blank for no filter.")
                    final String deployedAppName,
            @McpToolParam(
                            required = false,
                            description = "Zero-based page number. Defaults to 0 if omitted.") final Long page,
            @McpToolParam(
                            required = false,
                            description =
                                    "Number of results per page. Defaults to 100 if omitted; maximum is 1000.")
                    final Long resultsPerPage) {
        // The helper receives its data source as deploymentInfoPort::deployedApplicationsByHost,
        // so the same relation-query code can serve different host relations. The host id, the
        // name filter and the pagination values go through untouched, and the tool name string
        // repeats the annotation name.
        return RELATION_QUERY.list(
                LOGGER,
                "list_deployed_applications_by_host",
                id,
                deployedAppName,
                page,
                resultsPerPage,
                deploymentInfoPort::deployedApplicationsByHost);
    }

    /**
     * List the environments that an infrastructure host takes part in, with the date of the last deployment to each and
     * who made it, ordered by environment name ascending, optionally filtered by a case-insensitive name substring and
     * bounded by pagination. Read-only.
     *
     * @return the matching deployment-info page
     */
    @McpTool(
            name = "list_environments_by_host",
            title = "List Environments by Host",
            description =
                    "List the environments that one Deploy infrastructure host takes part in, with the date of the"
                            + " last deployment to each and the user who made it. Returns deployment information"
                            + " (id, type, lastDeploymentDate, lastDeploymentBy), ordered by environment name ascending."
                            + " Only the host id is required; the host must be readable by the caller and only"
                            + " environments the caller may read are listed.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public List<DeploymentInfo> listEnvironmentsByHost(
            @McpToolParam(
                            description =
                                    "Canonical Deploy repository path of the host, starting with 'Infrastructure/'"
                                            + " followed by the resource name, e.g. 'Infrastructure/MyDatacenter/MyHost'.")
                    final String id,
            @McpToolParam(
                            required = false,
                            description =
                                    "Optional filter on the environment name: a case-insensitive substring"
                                            + " match (e.g., 'prod' matches 'Production'). Omit or leave blank for no filter.")
                    final String name,
            @McpToolParam(
                            required = false,
                            description = "Zero-based page number. Defaults to 0 if omitted.") final Long page,
            @McpToolParam(
                            required = false,
                            description =
                                    "Number of results per page. Defaults to 100 if omitted; maximum is 1000.")
                    final Long resultsPerPage) {
        // This has the same shape as the deployed-applications call, but it uses
        // DEPLOYMENT_INFO_QUERY and the environmentsByHost port method. The result here is
        // List<DeploymentInfo> while the other relation tool returns List<ConfigurationItemId>, so
        // the element type follows the port method reference passed in. Swapping the reference
        // would change what the tool returns, not just which rows it lists.
        return DEPLOYMENT_INFO_QUERY.list(
                LOGGER,
                "list_environments_by_host",
                id,
                name,
                page,
                resultsPerPage,
                deploymentInfoPort::environmentsByHost);
    }
}
