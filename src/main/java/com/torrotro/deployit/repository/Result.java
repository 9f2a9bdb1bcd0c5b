package com.torrotro.deployit.repository;

/**
 * Marker interface for the results handed to a {@link ResultSetExtractor}.
 */
public interface Result {}
