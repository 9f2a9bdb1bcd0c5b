/*
 * Builds query templates for one repository type, with or without an initial parameter map.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.server.api.upgrade.RepoType;

import java.util.Map;

public interface QueryTemplateFactory {
    RepoType getRepositoryType();
    QueryTemplate createTemplate(String query);
    QueryTemplate createTemplate(String query, Map<String, Object> parameters);
}
