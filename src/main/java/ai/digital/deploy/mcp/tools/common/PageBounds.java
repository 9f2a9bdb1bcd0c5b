package ai.digital.deploy.mcp.tools.common;

final class PageBounds {

	private PageBounds() {
	}

	static long maxPage(final long resultsPerPage) {
		// Requires resultsPerPage > 0. For 1000: 2147483647 / 1000 = 2147483, minus 1 gives
		// 2147482, so (page + 1) × 1000 ≤ Integer.MAX_VALUE.
		return (Integer.MAX_VALUE / resultsPerPage) - 1L;
	}

	/**
	 * Keeps the one-based page number ({@code page + 1}) and the resulting offset representable as a positive {@code int}.
	 * Callers still apply their own {@code resultsPerPage} maximum.
	 */
	static void requirePageWithinBounds(final long page, final long resultsPerPage) {
		final long maxPage = maxPage(resultsPerPage);
		// Only the upper bound is checked here; callers reject negative pages themselves.
		if (page > maxPage) {
			throw new IllegalArgumentException("page must be at most " + maxPage + " for the requested resultsPerPage");
		}
	}

}
