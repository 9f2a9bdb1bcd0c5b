package ai.digital.deploy.mcp.tools.common;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.mcp.spi.PageRequest;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Shared, stateless backend for the relation {@code list} MCP tools that query
 * items related to one domain CI, scoped by its id.
 *
 * <p>The tools differ only in which service call they delegate to, in the page
 * ordering and in which argument name carries the name filter; the constructor
 * therefore takes the filter argument name as a parameter, defaulting to
 * {@code deployedAppName}.
 *
 * <p>The id is checked via {@link DomainGetQuery#requireDomainId} and the page
 * via {@link PageBounds#requirePageWithinBounds}; the zero-based page is
 * converted to a one-based {@link PageRequest}.
 */
public final class DomainRelationListQuery {

	/** Default zero-based page. */
	private static final long DEFAULT_PAGE = 0L;

	/** Default page size. */
	private static final long DEFAULT_RESULTS_PER_PAGE = 100L;

	/** Maximum page size; larger values are rejected. */
	private static final long MAX_RESULTS_PER_PAGE = 1000L;

	/** Default filter-argument name for relation list tools. */
	private static final String DEFAULT_NAME_PARAMETER = "deployedAppName";

	private final String ancestor;

	/**
	 * Passed unchanged into every PageRequest; the service call decides what it means.
	 */
	private final String order;

	/**
	 * Used only as the label of the filter value in the debug line.
	 */
	private final String nameParameter;

	public DomainRelationListQuery(final String ancestor, final String order) {
		this(ancestor, order, DEFAULT_NAME_PARAMETER);
	}

	public DomainRelationListQuery(final String ancestor, final String order, final String nameParameter) {
		this.ancestor = Objects.requireNonNull(ancestor, "ancestor must not be null");
		this.order = Objects.requireNonNull(order, "order must not be null");
		this.nameParameter = Objects.requireNonNull(nameParameter, "nameParameter must not be null");
	}

	/**
	 * Validates the id, applies the name filter and paging, then delegates to the
	 * supplied service call. A null or blank name filter is passed as null; page
	 * defaults and validation parallel {@link DomainListQuery}.
	 */
	public <T> List<T> list(
		final Logger logger,
		final String toolName,
		final String id,
		final String nameFilter,
		final Long page,
		final Long resultsPerPage,
		final ServiceCall<T> call) {

		// The id is checked before anything else. The bare ancestor is rejected here, unlike a
		// parent in DomainListQuery.
		DomainGetQuery.requireDomainId(ancestor, id);
		// Unlike DomainListQuery, the filter is neither wrapped nor escaped; a non-blank value
		// reaches the service call as given.
		final String name = nameFilter != null && !nameFilter.isBlank() ? nameFilter : null;
		final long pageValue = page != null ? page : DEFAULT_PAGE;
		if (pageValue < 0L) {
			throw new IllegalArgumentException("page must be non-negative");
		}
		final long resultsPerPageValue = resultsPerPage != null ? resultsPerPage : DEFAULT_RESULTS_PER_PAGE;
		if (resultsPerPageValue <= 0L || resultsPerPageValue > MAX_RESULTS_PER_PAGE) {
			throw new IllegalArgumentException("resultsPerPage must be positive and at most " + MAX_RESULTS_PER_PAGE);
		}
		// Follows the size check so maxPage never divides by zero. It also keeps the int casts
		// below from overflowing.
		PageBounds.requirePageWithinBounds(pageValue, resultsPerPageValue);

		logger.debug("{}MCP tool {} invoked: id={}, {}={}, page={}, resultsPerPage={}", "[mcp-diag] ", toolName, id,
			this.nameParameter, name, pageValue, resultsPerPageValue);
		// An unknown id surfaces as NotFoundException; report it as an
		// IllegalArgumentException, as DomainGetQuery does.
		final List<T> results;
		try {
			// Zero-based page 0 becomes one-based page 1. Both casts fit in an int because page +
			// 1 ≤ Integer.MAX_VALUE / resultsPerPage and resultsPerPage ≤ 1000.
			results = call.query(id, name, new PageRequest((int) (pageValue + 1L), (int) resultsPerPageValue, order));
		} catch (final NotFoundException e) {
			throw new IllegalArgumentException("Repository entity [" + id + "] not found", e);
		}
		logger.debug("{}MCP tool {} completed: {} result(s)", "[mcp-diag] ", toolName, results.size());
		return results;
	}

	/**
	 * The service call each toolset supplies, taking the CI id, the optional name
	 * filter and the page request.
	 */
	@FunctionalInterface
	public interface ServiceCall<T> {

		/**
		 * nameFilter may be null and the page in PageRequest is one-based.
		 */
		List<T> query(String id, String nameFilter, PageRequest page);

	}

}
