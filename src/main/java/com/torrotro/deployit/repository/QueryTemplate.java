package com.torrotro.deployit.repository;

/** A repository query in the repository's own language, with named parameters, a page and a read depth. */
public interface QueryTemplate {
    QueryTemplate setParameter(String key, Object value);
    QueryTemplate setPage(long page);
    QueryTemplate setResultsPerPage(long resultsPerPage);
    QueryTemplate setDepth(int depth);
    int getDepth();
}
