package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What to look for in the repository: a type (with its subtypes), a parent or an ancestor, a name
 * (with % wildcards unless exact), a modification window, property values, a page and a read depth.
 * Unset criteria match everything; page 0 with resultsPerPage 0 or less is no paging.
 */
public class SearchParameters {
    private Type type;
    private String parent;
    private String ancestor;
    private String name;
    private boolean exactNameSearch;
    private Calendar before;
    private Calendar after;
    private long page;
    private long resultsPerPage = -1;
    private int depth = 1;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private List<String> securityRoleIds;
    private List<String> securityPermissions;

    public SearchParameters setType(Type type) { this.type = type; return this; }
    public SearchParameters setParent(String parent) { this.parent = parent; return this; }
    public SearchParameters setAncestor(String ancestor) { this.ancestor = ancestor; return this; }
    public SearchParameters setName(String name) { this.name = name; return this; }
    public SearchParameters setExactNameSearch(boolean exactNameSearch) { this.exactNameSearch = exactNameSearch; return this; }
    public SearchParameters setBefore(Calendar before) { this.before = before; return this; }
    public SearchParameters setAfter(Calendar after) { this.after = after; return this; }
    public SearchParameters setPage(long page) { this.page = page; return this; }
    public SearchParameters setResultsPerPage(long resultsPerPage) { this.resultsPerPage = resultsPerPage; return this; }
    public SearchParameters setDepth(int depth) { this.depth = depth; return this; }
    public SearchParameters addProperty(String property, String value) { properties.put(property, value); return this; }
    /** Finds only CIs on which one of the roles holds one of the permissions. */
    public SearchParameters setSecurityParameters(List<String> roleIds, List<String> permissionNames) {
        this.securityRoleIds = roleIds;
        this.securityPermissions = permissionNames;
        return this;
    }

    public Type getType() { return type; }
    public String getParent() { return parent; }
    public String getAncestor() { return ancestor; }
    public String getName() { return name; }
    public boolean isExactNameSearch() { return exactNameSearch; }
    public Calendar getBefore() { return before; }
    public Calendar getAfter() { return after; }
    public int getPage() { return (int) page; }
    public int getResultsPerPage() { return (int) resultsPerPage; }
    public int getDepth() { return depth; }
    public Map<String, String> getProperties() { return properties; }
    public List<String> getSecurityRoleIds() { return securityRoleIds; }
    public List<String> getSecurityPermissions() { return securityPermissions; }
}
