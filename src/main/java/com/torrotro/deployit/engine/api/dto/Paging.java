package com.torrotro.deployit.engine.api.dto;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Which page of a listing to return, filled from the query parameters {@code page} (counted from 1)
 * and {@code resultsPerPage}. A page size of 0 or less asks for every result.
 */
public class Paging {

    public static final Paging ALL = new Paging(1, -1);

    private static final String TOTAL_COUNT_HEADER = "X-Total-Count";

    @QueryParam("page")
    @DefaultValue("1")
    private int page = 1;

    @QueryParam("resultsPerPage")
    @DefaultValue("-1")
    private int resultsPerPage = -1;

    public Paging() {
    }

    public Paging(int page, int resultsPerPage) {
        this.page = page;
        this.resultsPerPage = resultsPerPage;
    }

    /** Response header that carries the total number of results of a paged listing. */
    public static String X_TOTAL_COUNT_HEADER() {
        return TOTAL_COUNT_HEADER;
    }

    public int page() {
        return page;
    }

    public int resultsPerPage() {
        return resultsPerPage;
    }

    /** A limited page size needs a page number of 1 or more. */
    public void validate() {
        if (resultsPerPage > 0 && page < 1) {
            throw new IllegalArgumentException("Page number must be 1 or more, but is " + page);
        }
    }
}
