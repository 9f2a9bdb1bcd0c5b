/*
 * Holds the state shared by query templates: the query text, named parameters, paging values and a
 * traversal depth. Each setter changes this instance and returns it, so calls can be chained.
 * Subclasses read the protected fields.
 */
package com.torrotro.deployit.repository;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseQueryTemplate implements QueryTemplate {
    protected final String queryString;
    /**
     * Insertion order is kept, and setting an existing key replaces its value without moving it.
     */
    protected final Map<String, Object> parameters = new LinkedHashMap<>();
    /**
     * Page and resultsPerPage both start at zero until their setters are called.
     */
    protected long page = 0;
    protected long resultsPerPage = 0;
    /**
     * Depth defaults to the largest int until setDepth lowers it.
     */
    protected int depth = Integer.MAX_VALUE;

    public BaseQueryTemplate(String query) {
        this.queryString = query;
    }

    public BaseQueryTemplate(String query, Map<String, Object> parameters) {
        this.queryString = query;
        // A null or empty map leaves parameters empty. Otherwise entries are copied, so later
        // changes to the caller's map do not reach this template.
        if (parameters != null && !parameters.isEmpty()) {
            this.parameters.putAll(parameters);
        }
    }

    @Override
    public QueryTemplate setParameter(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    @Override
    public QueryTemplate setPage(long page) {
        this.page = page;
        return this;
    }

    @Override
    public QueryTemplate setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
        return this;
    }

    @Override
    public QueryTemplate setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    @Override
    public int getDepth() {
        return this.depth;
    }
}
