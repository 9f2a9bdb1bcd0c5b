/*
 * Builds SearchParameters from optional query values. Each longer overload starts from the shorter
 * one and adds fields.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.SearchParameters;

import java.util.Calendar;

public class SearchParameterFactory {

    static final long DEFAULT_RESULTS_PER_PAGE = 25;

    /**
     * A null type leaves the type unset, and the page is always set. A positive resultPerPage is
     * used as given, 0 means 25, and a negative value leaves it unset.
     */
    public static SearchParameters createSearchParam(Type type, long page, long resultPerPage) {
        SearchParameters searchParam = new SearchParameters();
        if (type != null) {
            searchParam.setType(type);
        }
        searchParam.setPage(page);
        if (resultPerPage > 0) {
            searchParam.setResultsPerPage(resultPerPage);
        } else if (resultPerPage == 0) {
            searchParam.setResultsPerPage(DEFAULT_RESULTS_PER_PAGE);
        }
        return searchParam;
    }

    /**
     * Parent and name are set only when non-blank, so null, "" or "  " are all ignored.
     */
    public static SearchParameters createSearchParam(Type typeName, long page, long resultPerPage, String parent, String id) {
        SearchParameters searchParam = createSearchParam(typeName, page, resultPerPage);
        if (isNotBlank(parent)) {
            searchParam.setParent(parent);
        }
        if (isNotBlank(id)) {
            searchParam.setName(id);
        }
        return searchParam;
    }

    public static SearchParameters createSearchParam(Type typeName, long page, long resultPerPage, String parent, String id, Calendar lastModifiedBefore) {
        SearchParameters searchParam = createSearchParam(typeName, page, resultPerPage, parent, id);
        // Set even when null, which is what query passes when no date is given.
        searchParam.setBefore(lastModifiedBefore);
        return searchParam;
    }

    private static boolean isNotBlank(String parent) {
        return !Strings.nullToEmpty(parent).trim().isEmpty();
    }

}
