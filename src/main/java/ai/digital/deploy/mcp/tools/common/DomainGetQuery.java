package ai.digital.deploy.mcp.tools.common;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Objects;

import org.slf4j.Logger;

/**
 * Shared, stateless single-item {@code get} backend for the domain MCP toolsets —
 * the by-id analogue of {@link DomainListQuery}.
 *
 * <p>The ancestor is fixed at construction and the read is delegated to the
 * {@link RepositoryService} passed per call. Each tool forwards its own
 * {@link Logger} (for diagnostics) and tool name.
 *
 * <p>An id that is null, blank, does not start with {@code ancestor + "/"}, or is
 * the bare {@code ancestor + "/"} (empty name) is rejected with
 * {@link IllegalArgumentException}; otherwise {@link RepositoryService#read(String)}
 * is returned directly.
 */
public final class DomainGetQuery {

    private final String ancestor;

    public DomainGetQuery(final String ancestor) {
        // Stored without a trailing slash; requireDomainId appends it.
        this.ancestor = Objects.requireNonNull(ancestor, "ancestor must not be null");
    }

    /**
     * Validates that {@code id} is a non-blank Repository id rooted under
     * {@code ancestor}, with a non-empty resource name after the separator, so that
     * callers cannot reach outside the expected domain subtree. Reusable by every
     * tool that passes a CI id to a service.
     *
     * <p>Strict prefix check: only {@code Applications/...} style ids are
     * accepted; {@code foo/Applications/env}, {@code /Applications/env} and the
     * bare {@code "Applications/"} (empty name) are not.
     */
    public static void requireDomainId(final String ancestor, final String id) {
        // The appended "/" makes a sibling root such as "ApplicationsX/a" fail the prefix check.
        // It also rejects the bare "Applications".
        final String ancestorPrefix = Objects.requireNonNull(ancestor, "ancestor must not be null") + "/";
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must be a non-blank string");
        }
        // Equal lengths with a matching prefix means exactly "Applications/" with no name after
        // it.
        if (!id.startsWith(ancestorPrefix) || id.length() == ancestorPrefix.length()) {
            throw new IllegalArgumentException(
                "id must start with '" + ancestorPrefix + "' followed by a resource name");
        }
    }

    /**
     * Fetches a single configuration item by id. The caller forwards its own
     * {@link Logger} and tool name for per-tool log attribution.
     */
    public ConfigurationItem get(
        final Logger logger,
        final String toolName,
        final RepositoryService repositoryService,
        final String id) {
        // Logged before validation, so rejected ids also show up in debug output.
        logger.debug("{}MCP tool {} invoked: id={}", "[mcp-diag] ", toolName, id);
        requireDomainId(ancestor, id);
        final ConfigurationItem result;
        try {
            // Reached only after requireDomainId, so the repository is never read outside the
            // domain subtree.
            result = repositoryService.read(id);
        } catch (NotFoundException e) {
            // A missing in-domain item is an input error; surface it as
            // IllegalArgumentException with an id-tagged message.
            throw new IllegalArgumentException("Repository entity [" + id + "] not found", e);
        }
        // A null from read is returned to the caller as is, not turned into an error.
        logger.debug("{}MCP tool {} completed: found={}", "[mcp-diag] ", toolName, result != null);
        return result;
    }
}
