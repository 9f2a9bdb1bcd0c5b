/*
 * Builds repository search parameters for the REST queries out of loose request arguments: blank
 * strings are ignored, a page size of 0 is replaced by 25, and optional property filters are added
 * on top. The candidate-values variant resolves a CI's reference property to the type it refers to
 * and searches that type by name.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.sql.XldSearchParameters;

import java.util.Calendar;

/** The repository searches of the REST query routes (an id pattern matches the whole id). A page size of 0 is the default page size, below 0 no paging. */
public final class SearchParametersFactory {
    static final long DEFAULT_RESULTS_PER_PAGE = 25;

    private SearchParametersFactory() {
    }

    public static SearchParameters createSearchParams(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern,
                                                      String idPattern, Calendar before, Calendar after, int depth) {
        XldSearchParameters params = new XldSearchParameters();
        // The setters chain, so type, paging, dates and depth are all set in one expression;
        // before and after are set even when null.
        paged(params.setType(type), page, resultsPerPage).setBefore(before).setAfter(after).setDepth(depth);
        // Blank filters (null, empty or whitespace only) are skipped so that they don't narrow the
        // search; a parent of "  ", for example, leaves the parent unset.
        if (!isBlank(idPattern)) params.setId(idPattern);
        if (!isBlank(parent)) params.setParent(parent);
        if (!isBlank(ancestor)) params.setAncestor(ancestor);
        if (!isBlank(namePattern)) params.setName(namePattern);
        return params;
    }

    public static SearchParameters createSearchParams(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern,
                                                      String idPattern, Calendar before, Calendar after, int depth, ConfigurationItemProperties properties) {
        SearchParameters params = createSearchParams(type, page, resultsPerPage, parent, ancestor, namePattern, idPattern, before, after, depth);
        // Each entry of the properties map is added as a filter; a null properties object adds
        // none.
        if (properties != null) properties.getProperties().forEach(params::addProperty);
        return params;
    }

    /** The CIs of the type the given CI's reference property points at. */
    public static SearchParameters createSearchParamsForCandidateValues(String propertyName, String namePattern, long page, long resultsPerPage, ConfigurationItem ci) {
        PropertyDescriptor pd = ci.getType().getDescriptor().getPropertyDescriptor(propertyName);
        // Fails through Checks when the type lacks the property or the property has no referenced
        // type, so the next line never searches with a null type.
        Checks.checkArgument(pd != null && pd.getReferencedType() != null, "Type [%s] has no reference property [%s]", ci.getType(), propertyName);
        // Only the name pattern narrows this search: parent, ancestor, id and dates are null and
        // depth is 0.
        return createSearchParams(pd.getReferencedType(), page, resultsPerPage, null, null, namePattern, null, null, null, 0);
    }

    private static SearchParameters paged(SearchParameters params, long page, long resultsPerPage) {
        // Example: resultsPerPage 0 becomes 25, while 10 or -1 stays as given.
        return params.setPage(page).setResultsPerPage(resultsPerPage == 0 ? DEFAULT_RESULTS_PER_PAGE : resultsPerPage);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
