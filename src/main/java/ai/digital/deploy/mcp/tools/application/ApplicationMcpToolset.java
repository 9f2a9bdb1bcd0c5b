/*
 * Exposes two read-only MCP tools over the Applications subtree of the Deploy repository. Each
 * tool is a thin adapter that forwards its arguments to a shared query object bound to the
 * "Applications" ancestor. get_application goes through DomainGetQuery, which rejects ids outside
 * "Applications/" and turns a missing item into IllegalArgumentException. list_applications goes
 * through DomainListQuery, which validates filters and paging, calls queryV3 scoped to the
 * ancestor, and returns id/type references sorted by id. The only per-instance state is the
 * RepositoryService.
 */
package ai.digital.deploy.mcp.tools.application;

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
 * Single-item {@code get} and domain-scoped {@code list} MCP tools over
 * configuration items in the Applications domain.
 *
 * <p>Both tools scope to ids under the {@code "Applications"} root. An id or
 * parent outside that subtree is rejected.
 */
public final class ApplicationMcpToolset implements McpToolset {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationMcpToolset.class);

    /**
     * Static and shared by every instance because each query holds only the ancestor string, with
     * the service passed per call. Both queries use the same root, so get and list cover the same
     * subtree.
     */
    private static final DomainGetQuery GET_QUERY = new DomainGetQuery("Applications");
    private static final DomainListQuery LIST_QUERY = new DomainListQuery("Applications");

    private final RepositoryService repositoryService;

    public ApplicationMcpToolset(final RepositoryService repositoryService) {
        // Fails fast at construction, so a missing service shows up when the toolset is built
        // rather than on the first tool call.
        this.repositoryService = Objects.requireNonNull(repositoryService, "repositoryService must not be null");
    }

    @McpTool(
        name = "get_application",
        title = "Get Application",
        description = "Retrieve an Applications-domain configuration item by its canonical Deploy repository id.",
        annotations = @McpTool.McpAnnotations(
            readOnlyHint = true
        )
    )
    public ConfigurationItem getApplication(
        @McpToolParam(description = "Canonical Deploy repository path starting with 'Applications/' followed by the resource name, e.g. 'Applications/PetClinic'. Accepts all Applications-domain CI types including deployment packages.")
        String id) {
        // For example, "Applications/PetClinic" passes on to the repository read, while
        // "Applications/" or "Environments/x" throws IllegalArgumentException before any read.
        return GET_QUERY.get(LOGGER, "get_application", repositoryService, id);
    }

    @McpTool(
        name = "list_applications",
        title = "List Applications",
        description = "Discover and filter Applications-domain configuration items (CIs) in the Deploy repository. "
            + "Returns reference identifiers (id + type) only, ordered by id ascending. All parameters are optional; "
            + "omitting all of them returns all authorized Applications items.",
        annotations = @McpTool.McpAnnotations(
            readOnlyHint = true
        )
    )
    public List<ConfigurationItemId> listApplications(
        @McpToolParam(description = "Optional hierarchy parent (e.g., Applications/PetClinic). Must belong to the Applications domain. When supplied, only direct children of this CI are returned.", required = false)
        String parent,

        @McpToolParam(description = DomainListQuery.NAME_PATTERN_DESCRIPTION, required = false)
        String namePattern,

        @McpToolParam(description = DomainListQuery.ID_PATTERN_DESCRIPTION, required = false)
        String idPattern,

        @McpToolParam(description = "Optional CI type key (e.g., udm.Application). Must be an installed, visible type.", required = false)
        String type,

        @McpToolParam(description = "Zero-based page number. Defaults to 0 if omitted.", required = false)
        Long page,

        @McpToolParam(description = "Number of results per page. Defaults to 100 if omitted; maximum is 1000.", required = false)
        Long resultsPerPage,

        @McpToolParam(description = DomainListQuery.LAST_MODIFIED_AFTER_DESCRIPTION, required = false)
        String lastModifiedAfter,

        @McpToolParam(description = DomainListQuery.LAST_MODIFIED_BEFORE_DESCRIPTION, required = false)
        String lastModifiedBefore) {

        // Argument order must match DomainListQuery.list exactly. Neighbouring parameters share a
        // type (namePattern and idPattern, page and resultsPerPage, the two time bounds), so a
        // swap would still compile. Omitted page and resultsPerPage become 0 and 100, and a parent
        // outside "Applications" is rejected.
        return LIST_QUERY.list(
            LOGGER,
            "list_applications",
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
}
