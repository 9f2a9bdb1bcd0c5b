package com.torrotro.deployit.mcp.spi;

/**
 * Paging parameters for list queries: page number, results per page and sort order.
 */
public record PageRequest(int page,
                          int resultsPerPage,
                          String order) {

}
