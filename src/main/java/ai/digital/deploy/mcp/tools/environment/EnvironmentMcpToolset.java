/*
 * Exposes four read-only tools over the Environments repository root. get_environment and
 * list_environments follow the same pattern as the Configuration toolset: each passes its raw
 * arguments, the logger, the tool name and the repository service to a shared DomainGetQuery or
 * DomainListQuery. The other two tools read through the DeploymentInfoPort instead of the
 * repository. Each hands the environment id, an optional name filter and paging to a
 * DomainRelationListQuery, together with a method reference to a port method. As a result, one
 * generic query class yields either application ids or per-host deployment records, depending on
 * the reference it receives. The constructor requires both collaborators, and the provider below
 * supplies both from the runtime's service lookup.
 */
package ai.digital.deploy.mcp.tools.environment;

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
 * Discovery MCP tools for the {@code Environments} domain root.
 *
 * <p><b>Runtime behavior:</b>
 *
 * <ul>
 *   <li>{@code get_environment} retrieves one CI by exact canonical id under {@code Environments/}.
 *   <li>{@code list_environments} returns reference identifiers only (id + type).
 *   <li>{@code list_deployed_applications_by_environment} returns the deployed applications held in one
 *       environment via the {@link DeploymentInfoPort}.
 *   <li>{@code list_hosts_by_environment} returns the hosts of one environment, with each host's last
 *       deployment date and user, via the {@link DeploymentInfoPort}.
 * </ul>
 */
public final class EnvironmentMcpToolset implements McpToolset {

    /**
     * Passed into every query call, including the relation queries, so their output is attributed
     * to this toolset rather than to the shared query classes.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentMcpToolset.class);
    /**
     * Built from the root string alone and shared by every instance; the root must agree with the
     * 'Environments/' prefix promised in the id descriptions.
     */
    private static final DomainGetQuery GET_QUERY = new DomainGetQuery("Environments");
    /**
     * Uses the same root as GET_QUERY so that ids returned by list_environments address the same
     * domain that get_environment accepts.
     */
    private static final DomainListQuery LIST_QUERY = new DomainListQuery("Environments");
    /**
     * The sort key 'id:asc' is what backs the 'ordered by id ascending' promise in the
     * deployed-applications tool description. If either one changes, the other must change with
     * it, or callers are told the wrong order.
     */
    private static final DomainRelationListQuery RELATION_QUERY = new DomainRelationListQuery(
            "Environments", "id:asc");
    /**
     * Sorts by 'name:asc' to match the host tool's 'ordered by host name ascending' description.
     * It also takes a third argument that RELATION_QUERY does not, which is why the two relation
     * tools need separate constants instead of sharing one.
     */
    private static final DomainRelationListQuery DEPLOYMENT_INFO_QUERY = new DomainRelationListQuery(
            "Environments", "name:asc", "name");

    /**
     * Read only by get_environment and list_environments; the two relation tools never touch it.
     */
    private final RepositoryService repositoryService;
    /**
     * Read only by the two relation tools, through method references created on each call, so the
     * static shared queries always reach the port supplied to this instance.
     */
    private final DeploymentInfoPort deploymentInfoPort;

    /**
     * @throws NullPointerException if {@code repositoryService} or {@code deploymentInfoPort} is
     *         {@code null}
     */
    public EnvironmentMcpToolset(RepositoryService repositoryService, DeploymentInfoPort deploymentInfoPort) {
        // Both collaborators are checked even though each tool uses only one of them. A toolset
        // missing either one is therefore rejected when it is built, instead of failing only when
        // a particular tool is first called.
        this.repositoryService = Objects.requireNonNull(repositoryService, "repositoryService must not be null");
        this.deploymentInfoPort = Objects.requireNonNull(deploymentInfoPort, "deploymentInfoPort must not be null");
    }

    @McpTool(
            name = "get_environment",
            title = "Get Environment",
            description = "Retrieve an Environments-domain configuration item by its canonical Deploy repository id.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public ConfigurationItem getEnvironment(
            @McpToolParam(
                    description = "Canonical Deploy repository path starting with 'Environments/' followed by the resource name, "
                            + "e.g. 'Environments/Production'.")
            String id) {
        // The id is forwarded as given; any check that it starts with 'Environments/' is left to
        // GET_QUERY.
        return GET_QUERY.get(LOGGER, "get_environment", repositoryService, id);
    }

    @McpTool(
            name = "list_environments",
            title = "List Environments",
            description = "Discover and filter Environments-domain configuration items (CIs) in the Deploy repository. "
                    + "Returns reference identifiers (id + type) only, ordered by id ascending. "
                    + "All parameters are optional; omitting all of them returns all authorized Environments items.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public List<ConfigurationItemId> listEnvironments(
            @McpToolParam(description = "Optional hierarchy parent (e.g., Environments/Production). "
                    + "Must belong to the Environments domain. "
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
            @McpToolParam(description = "Optional CI type key (e.g., udm.Environment). Must be an installed, visible type.",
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
        // Positional arguments, six of them Strings, so a swapped pair such as namePattern and
        // idPattern would still compile but silently apply the wrong filter. Keep this order
        // aligned with DomainListQuery.list.
        return LIST_QUERY.list(LOGGER, "list_environments", repositoryService, parent, namePattern, idPattern, type, page, resultsPerPage,
                lastModifiedAfter, lastModifiedBefore);
    }

    /**
     * Only the environment id is required. Unlike list_environments, this tool offers no pattern,
     * type or date filters, just one substring name filter and paging. The caller's read access is
     * not checked in this method; the description places that rule on the environment, so it must
     * be enforced by the query or the port.
     */
    @McpTool(
            name = "list_deployed_applications_by_environment",
            title = "List Deployed Applications by Environment",
            description = "List the deployed applications in one Deploy environment. "
                    + "Returns reference identifiers (id + type) only, ordered by id ascending. "
                    + "Only the environment id is required; the environment must be readable by the caller.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public List<ConfigurationItemId> listDeployedApplicationsByEnvironment(
            @McpToolParam(description = "Canonical Deploy repository path of the environment, starting with 'Environments/' "
                    + "followed by the resource name, e.g. 'Environments/Production'.")
            String id,
            @McpToolParam(description = "Optional filter on the deployed application name: a case-insensitive substring "
                    + "match (e.g., 'pet' matches 'PetClinic'). Omit or leave blank for no filter.",
                    required = false)
            String deployedAppName,
            @McpToolParam(description = "Zero-based page number. Defaults to 0 if omitted.", required = false)
            Long page,
            @McpToolParam(description = "Number of results per page. Defaults to 100 if omitted; maximum is 1000.", required = false)
            Long resultsPerPage) {
        // No repository service is passed here, because the rows come from the port method
        // referenced in the last argument. The reference is bound to this instance's
        // deploymentInfoPort, so the single static RELATION_QUERY serves every toolset instance
        // with that instance's own port.
        return RELATION_QUERY.list(LOGGER, "list_deployed_applications_by_environment", id, deployedAppName,
                page, resultsPerPage, deploymentInfoPort::deployedApplicationsByEnvironment);
    }

    /**
     * Returns DeploymentInfo records, which carry the last deployment date and user, rather than
     * the bare id-and-type references the other list tools return. This is why its description
     * lists four fields.
     */
    @McpTool(
            name = "list_hosts_by_environment",
            title = "List Hosts by Environment",
            description = "List the hosts that take part in one Deploy environment, with the date of the last deployment "
                    + "to each and the user who made it. "
                    + "Returns deployment information (id, type, lastDeploymentDate, lastDeploymentBy), ordered by host name "
                    + "ascending. "
                    + "Only the environment id is required; the environment must be readable by the caller and only hosts the "
                    + "caller may read are listed.",
            annotations = @McpTool.McpAnnotations(readOnlyHint = true))
    public List<DeploymentInfo> listHostsByEnvironment(
            @McpToolParam(description = "Canonical Deploy repository path of the environment, starting with 'Environments/' "
                    + "followed by the resource name, e.g. 'Environments/Production'.")
            String id,
            @McpToolParam(description = "Optional filter on the host name: a case-insensitive substring match (e.g., 'local' "
                    + "matches 'localHost'). Omit or leave blank for no filter.",
                    required = false)
            String name,
            @McpToolParam(description = "Zero-based page number. Defaults to 0 if omitted.", required = false)
            Long page,
            @McpToolParam(description = "Number of results per page. Defaults to 100 if omitted; maximum is 1000.", required = false)
            Long resultsPerPage) {
        // Same call shape as the applications tool, but it uses DEPLOYMENT_INFO_QUERY and
        // hostsByEnvironment. Because both queries share one class, its list method must be
        // generic: the element type of the returned list follows from the port method passed in,
        // giving DeploymentInfo here and ConfigurationItemId above.
        return DEPLOYMENT_INFO_QUERY.list(LOGGER, "list_hosts_by_environment", id, name,
                page, resultsPerPage, deploymentInfoPort::hostsByEnvironment);
    }
}
