package com.torrotro.deployit.server.api.importer;

/**
 * State an importer keeps by name across the steps of one import.
 */
public interface ImportingContext {

    <T> T getAttribute(String name);

    void setAttribute(String name, Object value);
}
