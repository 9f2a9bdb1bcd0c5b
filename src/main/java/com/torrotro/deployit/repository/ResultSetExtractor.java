package com.torrotro.deployit.repository;

/**
 * Callback interface for extracting data from a {@link Result}.
 *
 * @param <T> result type
 * @param <R> {@link Result} implementation handled by the extractor
 */
public interface ResultSetExtractor<T, R extends Result> {

    /**
     * Turns one Result of type R into a value of type T.
     */
    T extractData(R result);

}
